/*
 * Gives a default ScimFilterVisitor in which every rule visit just descends into its children. A
 * subclass overrides only the nodes whose meaning it defines. With AbstractParseTreeVisitor's
 * standard aggregation, the combined result of visitChildren is the result of the last child
 * visited, or null when nothing overrides any node below.
 */
package com.valvotra.scim.filter;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * T is the result type each visit returns. AttributeFilterEvaluationVisitor uses Boolean, and
 * JsonPatchAttributeVisitor uses a Validation of an error or nothing.
 */
public class ScimFilterBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements ScimFilterVisitor<T> {
    @Override
    public T visitFilter(ScimFilterParser.FilterContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPatchAttribute(ScimFilterParser.PatchAttributeContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPatchAttributeFiltered(ScimFilterParser.PatchAttributeFilteredContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAndExpr(ScimFilterParser.AndExprContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitPresentExpr(ScimFilterParser.PresentExprContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitGroupExpr(ScimFilterParser.GroupExprContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNotExpr(ScimFilterParser.NotExprContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitOrExpr(ScimFilterParser.OrExprContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAttrFilter(ScimFilterParser.AttrFilterContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * An attribute path that no subclass overrides falls through to its token children. Token
     * visits return the default result, so callers should read paths from the context rather than
     * visit them.
     */
    @Override
    public T visitAttrPath(ScimFilterParser.AttrPathContext ctx) {
        return visitChildren(ctx);
    }
}
