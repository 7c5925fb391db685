package unnamed;

/**
 * A normalised 2-D Gaussian. Index 0 of sigma and size is along m/z (columns), index 1 along
 * 1/K0 (rows).
 */
public class GaussianKernel {
    private final double[] sigma;
    private final int[] size;

    public GaussianKernel(double[] sigma, int[] size) {
        this.sigma = sigma;
        this.size = size;
    }

    /** Weights as [rows = size[1]][columns = size[0]], summing to 1. */
    public float[][] getKernel() {
        int rows = size[1];
        int cols = size[0];
        double[][] w = new double[rows][cols];
        double sum = 0;
        for (int r = 0; r < rows; r++) {
            double dy = r - (rows - 1) / 2.0;
            for (int c = 0; c < cols; c++) {
                double dx = c - (cols - 1) / 2.0;
                w[r][c] = Math.exp(-dx * dx / (2 * sigma[0] * sigma[0]) - dy * dy / (2 * sigma[1] * sigma[1]));
                sum += w[r][c];
            }
        }
        float[][] kernel = new float[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                kernel[r][c] = (float) (w[r][c] / sum);
            }
        }
        return kernel;
    }
}
