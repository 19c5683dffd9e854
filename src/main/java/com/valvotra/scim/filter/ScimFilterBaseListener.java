/*
 * Supplies a do-nothing implementation of every callback in ScimFilterListener. A listener can
 * then extend it and override only the rule hooks it cares about. When an ANTLR ParseTreeWalker
 * walks a tree, it calls enterEveryRule before each rule's own enter hook and exitEveryRule after
 * each rule's own exit hook. It calls visitTerminal for token leaves and visitErrorNode for nodes
 * made during error recovery. No state is held, so one instance can be shared across walks.
 */
package com.valvotra.scim.filter;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Every method body is empty, so any hook a subclass leaves alone is simply skipped during a walk
 * and has no side effects.
 */
public class ScimFilterBaseListener implements ScimFilterListener {

    @Override
    public void enterFilter(ScimFilterParser.FilterContext ctx) {

    }

    @Override
    public void exitFilter(ScimFilterParser.FilterContext ctx) {

    }

    @Override
    public void enterPatchAttribute(ScimFilterParser.PatchAttributeContext ctx) {

    }

    @Override
    public void exitPatchAttribute(ScimFilterParser.PatchAttributeContext ctx) {

    }

    @Override
    public void enterPatchAttributeFiltered(ScimFilterParser.PatchAttributeFilteredContext ctx)
    {

    }

    @Override
    public void exitPatchAttributeFiltered(ScimFilterParser.PatchAttributeFilteredContext ctx) {

    }

    @Override
    public void enterOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {

    }

    @Override
    public void exitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {

    }

    @Override
    public void enterAndExpr(ScimFilterParser.AndExprContext ctx) {

    }

    @Override
    public void exitAndExpr(ScimFilterParser.AndExprContext ctx) {

    }

    @Override
    public void enterPresentExpr(ScimFilterParser.PresentExprContext ctx) {

    }

    @Override
    public void exitPresentExpr(ScimFilterParser.PresentExprContext ctx) {

    }

    @Override
    public void enterAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx) {

    }

    @Override
    public void exitAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx) {

    }

    @Override
    public void enterGroupExpr(ScimFilterParser.GroupExprContext ctx) {

    }

    @Override
    public void exitGroupExpr(ScimFilterParser.GroupExprContext ctx) {

    }

    @Override
    public void enterNotExpr(ScimFilterParser.NotExprContext ctx) {

    }

    @Override
    public void exitNotExpr(ScimFilterParser.NotExprContext ctx) {

    }

    @Override
    public void enterOrExpr(ScimFilterParser.OrExprContext ctx) {

    }

    @Override
    public void exitOrExpr(ScimFilterParser.OrExprContext ctx) {

    }

    @Override
    public void enterAttrFilter(ScimFilterParser.AttrFilterContext ctx) {

    }

    @Override
    public void exitAttrFilter(ScimFilterParser.AttrFilterContext ctx) {

    }

    @Override
    public void enterAttrPath(ScimFilterParser.AttrPathContext ctx) {

    }

    @Override
    public void exitAttrPath(ScimFilterParser.AttrPathContext ctx) {

    }

    /**
     * The walker runs this around every rule, before the rule-specific enterX hook. Overriding it
     * gives one place to observe all rules, for example to track depth.
     */
    @Override
    public void enterEveryRule(ParserRuleContext ctx) {

    }

    /**
     * The walker runs this after the rule-specific exitX hook, so at this point a subclass has
     * already seen the node's own exit callback.
     */
    @Override
    public void exitEveryRule(ParserRuleContext ctx) {

    }

    @Override
    public void visitTerminal(TerminalNode node) {

    }

    /**
     * The walker reaches this only for tokens the parser inserted or skipped while recovering from
     * a syntax error, so an override here can detect a malformed filter.
     */
    @Override
    public void visitErrorNode(ErrorNode node) {

    }
}
