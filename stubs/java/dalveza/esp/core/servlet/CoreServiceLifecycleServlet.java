/*
 * Stand-in for the maker's platform library (not served by any registry): the servlet that
 * starts the product when the web application loads and runs its destroyer when it stops.
 */
package dalveza.esp.core.servlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the product start named by the init-param "productStart" (a Runnable) on init, and the
 * CoreServiceDestroyerIF named by "productDestroyer" on destroy.
 */
public class CoreServiceLifecycleServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(CoreServiceLifecycleServlet.class);

    /**
     * The product's shutdown sequence.
     */
    public interface CoreServiceDestroyerIF {
        void destroyProduct() throws Exception;
    }

    @Override
    public void init() throws ServletException {
        try {
            ((Runnable) newInstance("productStart")).run();
        } catch (Exception e) {
            throw new ServletException("product start failed", e);
        }
    }

    @Override
    public void destroy() {
        try {
            ((CoreServiceDestroyerIF) newInstance("productDestroyer")).destroyProduct();
        } catch (Exception e) {
            log.error("product shutdown failed", e);
        }
    }

    private Object newInstance(String param) throws Exception {
        return Class.forName(getInitParameter(param)).getDeclaredConstructor().newInstance();
    }
}
