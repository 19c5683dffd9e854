package com.valvotra.scim.atlassian.repository;

import com.valvotra.scim.spi.SpiError;

/**
 * A repository failure the SCIM client is told about, carrying the SPI error to answer with.
 * Unchecked, so it can leave the transaction callbacks.
 */
public class AtlassianUserRepositoryException extends RuntimeException {
    private final SpiError spiError;

    public AtlassianUserRepositoryException(SpiError spiError, String message) {
        super(message);
        this.spiError = spiError;
    }

    public AtlassianUserRepositoryException(SpiError spiError, String message, Throwable cause) {
        super(message, cause);
        this.spiError = spiError;
    }

    public SpiError getSpiError() {
        return spiError;
    }
}
