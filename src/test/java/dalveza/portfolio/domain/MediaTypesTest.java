package dalveza.portfolio.domain;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MediaTypesTest {

    @Test
    void onlyTypesImageIoReadsAreSupportedInAnyCase() {
        assertTrue(MediaTypes.isUnsupportedDerivativeExtension(null));
        assertFalse(MediaTypes.isUnsupportedDerivativeExtension("jpg"));
        assertFalse(MediaTypes.isUnsupportedDerivativeExtension("JPG"));
        assertTrue(MediaTypes.isUnsupportedDerivativeExtension("indd"));
    }
}
