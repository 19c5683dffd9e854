package com.valvotra.scim.patch;

import com.valvotra.scim.filter.ScimFilterParser;

import io.vavr.collection.List;
import io.vavr.collection.Seq;

import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for parsed SCIM attribute paths.
 */
public class PatchUtil {
    private static final String SELF = "$";

    private PatchUtil() {
    }

    /**
     * Splits an attribute path into the keys to walk: an optional schema URN (without its trailing
     * colon) followed by the attribute and sub-attribute names. For example
     * "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User:manager.value" gives
     * [urn:ietf:params:scim:schemas:extension:enterprise:2.0:User, manager, value], and the path "$"
     * (the resource itself) gives an empty list.
     */
    public static Seq<String> toPathList(ScimFilterParser.AttrPathContext ctx) {
        // Drops "$" segments, so the resource itself becomes an empty path. The other names keep
        // their grammar order.
        List<String> names = List.ofAll(ctx.ATTRNAME()).map(ParseTree::getText).filter(name -> !SELF.equals(name));
        if (ctx.URN() != null) {
            // Strips the URN token's trailing colon. removeEnd leaves a URN without one unchanged.
            return names.prepend(StringUtils.removeEnd(ctx.URN().getText(), ":"));
        }
        return names;
    }
}
