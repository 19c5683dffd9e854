/*
 * Evaluates a parsed SCIM filter expression against one container in a mutation tree and yields
 * true or false. Comparisons and presence checks resolve an attribute path relative to the stored
 * container and ask each resolved value to evaluate the operator. A bracketed sub-filter spawns a
 * new visitor on every resolved element, which is how matching descends into multi-valued or
 * complex attributes. The logical operators combine child results with Java's boolean operators.
 */
package com.valvotra.scim.patch;

import com.valvotra.scim.filter.ScimFilterBaseVisitor;
import com.valvotra.scim.filter.ScimFilterParser;
import com.valvotra.scim.schema.evaluation.json.MutationContainerContext;
import com.valvotra.scim.schema.evaluation.json.MutationContext;
import com.valvotra.scim.util.StrUtil;

import io.vavr.collection.Seq;

import org.apache.commons.lang3.BooleanUtils;

public class AttributeFilterEvaluationVisitor extends ScimFilterBaseVisitor<Boolean>{

    /**
     * This is the root that every attribute path in this visitor is resolved from. It stays fixed
     * for the visitor's lifetime.
     */
    private final MutationContainerContext containerContext;

    /**
     * Only container contexts can hold named attributes. visitAttrFilterExpr builds nested
     * visitors through this constructor, so a sub-filter applied to a non-container element ends
     * the whole evaluation with this RuntimeException.
     */
    public AttributeFilterEvaluationVisitor(MutationContext context) {
        if (context instanceof MutationContainerContext) {
            containerContext = (MutationContainerContext) context;
        } else {
            throw new RuntimeException("Cannot evaluate SCIM filter on top of non-container context: "
                    + context.getClass().getSimpleName());
        }
    }

    @Override
    public Boolean visitFilter(ScimFilterParser.FilterContext ctx) {
        // The filter rule wraps a single expression, and evaluation starts from it.
        return super.visit(ctx.expr());
    }

    @Override
    public Boolean visitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
        Seq<String> attrPath = PatchUtil.toPathList(ctx.attrPath());
        final String operator = ctx.OPERATOR().getText();
        // The CRITERIA token text is passed to StrUtil.unwrap with a double-quote delimiter before
        // it is compared.
        final String criteria = StrUtil.unwrap(ctx.CRITERIA().getText(), "\"");

        // Resolution can yield several contexts. Only those that evaluate to true survive the
        // filter, so getOrElse returns true when at least one matches. Example: two emails with
        // value a and b under 'value eq "b"' give [false, true], then [true], then true. A path
        // that resolves to nothing gives false.
        return containerContext.resolve(attrPath)
                .map(ec -> ec.evaluate(operator, criteria))
                .filter(BooleanUtils::isTrue)
                .getOrElse(false);
    }

    @Override
    public Boolean visitAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx) {
        final ScimFilterParser.AttrFilterContext afc = ctx.attrFilter();
        Seq<String> attrPath = PatchUtil.toPathList(afc.attrPath());
        // Example: emails[type eq "work"]. Every resolved email gets its own visitor scoped to
        // that element, and the inner expression is evaluated inside it. The result is true if any
        // element matches, and false when none match or the path is absent.
        return containerContext.resolve(attrPath)
                .map(AttributeFilterEvaluationVisitor::new)
                .map(v -> v.visit(afc.expr()))
                .find(BooleanUtils::isTrue)
                .getOrElse(Boolean.FALSE);
    }

    @Override
    public Boolean visitPresentExpr(ScimFilterParser.PresentExprContext ctx) {
        Seq<String> attrPath = PatchUtil.toPathList(ctx.attrPath());
        // Presence uses the operator name "pr" with a null criteria and relies on each resolved
        // value to interpret that call. As with comparisons, one true result is enough.
        return containerContext.resolve(attrPath)
                .map(ev -> ev.evaluate("pr", null))
                .filter(BooleanUtils::isTrue)
                .getOrElse(false);
    }

    @Override
    public Boolean visitAndExpr(ScimFilterParser.AndExprContext ctx) {
        // Java's && skips the right-hand expression once the left is false, so the second operand
        // is only evaluated when needed.
        return this.visit(ctx.expr(0)) && this.visit(ctx.expr(1));
    }

    @Override
    public Boolean visitOrExpr(ScimFilterParser.OrExprContext ctx) {
        // The right-hand side is visited only when the left evaluates to false.
        return this.visit(ctx.expr(0)) || this.visit(ctx.expr(1));
    }

    @Override
    public Boolean visitNotExpr(ScimFilterParser.NotExprContext ctx) {
        // The Boolean is unboxed before it is negated. A null result from the inner visit would
        // throw here instead of reading as false.
        return !super.visit(ctx.expr());
    }

    @Override
    public Boolean visitGroupExpr(ScimFilterParser.GroupExprContext ctx) {
        // Parentheses only group terms, so the inner value is returned unchanged.
        return super.visit(ctx.expr());
    }
}
