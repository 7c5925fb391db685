/* Stand-in for the k-d tree library, written from its callers in this project. */
package edu.wlu.cs.levy.cg;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A k-d tree: the node at depth d splits on dimension d % dims, keys below the node's value go
 * left and the others right. Not balanced. Range searches only read, so they may run concurrently
 * once all inserts are done.
 */
public class KDTree<T> {
    private final int dims;
    private Node<T> root;

    private static final class Node<T> {
        final double[] key;
        final T value;
        Node<T> left;
        Node<T> right;

        Node(double[] key, T value) {
            this.key = key;
            this.value = value;
        }
    }

    public KDTree(int dims) {
        this.dims = dims;
    }

    public void insert(double[] key, T value) throws KeySizeException, KeyDuplicateException {
        if (key.length != dims) {
            throw new KeySizeException();
        }
        Node<T> node = new Node<>(key.clone(), value);
        if (root == null) {
            root = node;
            return;
        }
        // An equal key follows the same path as the stored one, so a duplicate is met on the way.
        Node<T> current = root;
        for (int d = 0; ; d = (d + 1) % dims) {
            if (Arrays.equals(current.key, key)) {
                throw new KeyDuplicateException();
            }
            boolean left = key[d] < current.key[d];
            Node<T> next = left ? current.left : current.right;
            if (next == null) {
                if (left) {
                    current.left = node;
                } else {
                    current.right = node;
                }
                return;
            }
            current = next;
        }
    }

    /** Values whose keys lie in the box from lowk to uppk, both corners included. */
    public List<T> range(double[] lowk, double[] uppk) throws KeySizeException {
        if (lowk.length != dims || uppk.length != dims) {
            throw new KeySizeException();
        }
        List<T> found = new ArrayList<>();
        // Iterative, because an unbalanced tree can be as deep as it is large.
        ArrayDeque<Node<T>> nodes = new ArrayDeque<>();
        ArrayDeque<Integer> depths = new ArrayDeque<>();
        if (root != null) {
            nodes.push(root);
            depths.push(0);
        }
        while (!nodes.isEmpty()) {
            Node<T> node = nodes.pop();
            int d = depths.pop();
            boolean inside = true;
            for (int i = 0; i < dims && inside; i++) {
                inside = node.key[i] >= lowk[i] && node.key[i] <= uppk[i];
            }
            if (inside) {
                found.add(node.value);
            }
            // The left subtree holds keys below the split value, the right one the others.
            if (node.left != null && lowk[d] < node.key[d]) {
                nodes.push(node.left);
                depths.push((d + 1) % dims);
            }
            if (node.right != null && uppk[d] >= node.key[d]) {
                nodes.push(node.right);
                depths.push((d + 1) % dims);
            }
        }
        return found;
    }
}
