/*
 * Defines a deferred runner: wrap feeds a value to a block, and the and method chains a second
 * wrapper built from that value.
 */
package org.obredor.atlaskerb.rest.util;

import io.vavr.CheckedFunction1;

import javax.ws.rs.core.Response;

public interface ResponseWrapper<A> {
    Response wrap(CheckedFunction1<A, Response> block);

    default <B> ResponseWrapper<B> and(CheckedFunction1<A, ResponseWrapper<B>> other) {
        return block -> this.wrap(a -> other.apply(a).wrap(block));
    }
}
