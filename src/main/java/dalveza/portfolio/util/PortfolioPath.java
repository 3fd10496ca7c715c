package dalveza.portfolio.util;

/**
 * An asset's stored path as a file of this machine.
 */
public class PortfolioPath {
    public PortfolioPath(String path) {
        throw new UnsupportedOperationException("issue 5");
    }

    public String getExtension() {
        throw new UnsupportedOperationException("issue 5");
    }
}
