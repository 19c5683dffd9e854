/*
 * Translates a SCIM search request's parsed filter into a Crowd entity query that returns user or
 * group names. Each public method picks a visitor for its entity kind, and transform walks the
 * filter tree with it. Each supported comparison becomes a property restriction, and any
 * unsupported node yields none, which empties every and/or above it. Unless the filter itself
 * compares the SCIM id, the result is ANDed with a restriction that requires the SCIM id
 * attribute. A request without a filter gets that restriction alone; an untranslatable filter
 * yields an empty Option, and each call records its success or failure in a metric.
 */
package com.valvotra.scim.atlassian.repository;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyUtils;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.valvotra.scim.ScimLib;
import com.valvotra.scim.filter.ScimFilterBaseVisitor;
import com.valvotra.scim.filter.ScimFilterParser;
import com.valvotra.scim.patch.PatchUtil;
import com.valvotra.scim.schema.requests.SearchRequest;
import com.valvotra.scim.util.StrUtil;

import io.vavr.Tuple;
import io.vavr.Tuple3;
import io.vavr.control.Option;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryTransformer {
    private final static Logger log = LoggerFactory.getLogger(QueryTransformer.class);

    /* matches every entity that has a SCIM id (any value starts with the empty string) */
    static final PropertyRestriction<String> SCIM_ID_NOT_NULL_RESTRICTION = Restriction.on(PropertyUtils.ofTypeString("ksso.scim.id")).startingWith("");

    /**
     * A new visitor is created per call because the visitor records whether an id comparison was
     * seen, and that flag must not carry over between requests.
     */
    public Option<EntityQuery<String>> userNameQuery(SearchRequest req) {
        return transform(req, QueryBuilder.queryFor(String.class, EntityDescriptor.user()), new UserTransformerVisitor());
    }

    public Option<EntityQuery<String>> groupNameQuery(SearchRequest req) {
        return transform(req, QueryBuilder.queryFor(String.class, EntityDescriptor.group()), new GroupTransformerVisitor());
    }

    private <T> Option<EntityQuery<T>> transform(SearchRequest req, QueryBuilder.PartialEntityQuery<T> partialBuilder, TransformerVisitor visitor) {
        // Our startIndex is 1-based, Crowd DAO startIndex is 0-based!
        int startIndex = req.getStartIndex() - 1;
        // The flag is read only after visitor.visit has walked the whole tree, so the decision to
        // add the SCIM id restriction sees every id comparison in the filter.
        Option<EntityQuery<T>> entityQuery = req.getFilter()
                .peek(evaluator -> log.debug("Transforming query filter: {}", evaluator.getFilter()))
                .map(evaluator -> evaluator.getFilterContext())
                .map(filterContext ->
                        visitor.visit(filterContext)
                                .map(sr -> partialBuilder
                                        .with(visitor.hasIdRestriction() ? sr : Combine.allOf(SCIM_ID_NOT_NULL_RESTRICTION, sr))
                                        .startingAt(startIndex)
                                        .returningAtMost(EntityQuery.ALL_RESULTS)))
                .getOrElse(() -> Option.of(partialBuilder.with(SCIM_ID_NOT_NULL_RESTRICTION).startingAt(startIndex).returningAtMost(EntityQuery.ALL_RESULTS)));
        // The metric is labelled "true" or "false", so unsupported filters can be counted
        // separately.
        boolean success = !entityQuery.isEmpty();
        ScimLib.Metrics.filterTransformationsTotal.labels(String.valueOf(success)).inc();
        return entityQuery;
    }

    /**
     * Every visit returns none for anything it cannot express as a Crowd restriction. Subclasses
     * add attribute names and defer everything else to this class, which handles only id.
     */
    private static abstract class TransformerVisitor extends ScimFilterBaseVisitor<Option<? extends SearchRestriction>> {
        private boolean hasIdRestriction = false;

        /**
         * The attribute path segments are joined with dots, so an extension attribute arrives as
         * its schema URN followed by ".manager.value". The criteria token goes through
         * StrUtil.unwrap with a double quote before it is used as the match value.
         */
        Tuple3<String, String, String> unwrapArgs(ScimFilterParser.OperatorExprContext ctx) {
            String attrName = PatchUtil.toPathList(ctx.attrPath()).mkString(".");
            String operator = ctx.OPERATOR().getText();
            String criteria = StrUtil.unwrap(ctx.CRITERIA().getText(), "\"");
            return Tuple.of(attrName, operator, criteria);
        }

        @Override
        public Option<? extends SearchRestriction> visitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
            Tuple3<String, String, String> args = unwrapArgs(ctx);

            // The flag is set for any id comparison, even one whose operator is later rejected. A
            // rejected operator then makes the whole result none anyway.
            if (StringUtils.equals("id", args._1)) {
                this.hasIdRestriction = true;
                return createPropertyRestriction(
                        PropertyUtils.ofTypeString("ksso.scim.id"),
                        StringUtils.lowerCase(args._2),
                        args._3);
            } else {
                return Option.none();
            }
        }

        public boolean hasIdRestriction() {
            return this.hasIdRestriction;
        }

        @Override
        public Option<? extends SearchRestriction> visitFilter(ScimFilterParser.FilterContext ctx) {
            return super.visit(ctx.expr());
        }

        @Override
        public Option<? extends SearchRestriction> visitAndExpr(ScimFilterParser.AndExprContext ctx) {
            // Both sides are always visited before combining, so an id comparison on the right
            // still sets the flag.
            Option<? extends SearchRestriction> left = visit(ctx.expr(0));
            Option<? extends SearchRestriction> right = visit(ctx.expr(1));

            // Yields none if either side is none, e.g. userName eq "a" and title eq "b" gives
            // none, because title has no mapping, and the search then fails as an unsupported
            // filter.
            return left.map(l -> right.map(r -> Combine.allOf(l, r))).flatMap(Function.identity());
        }

        @Override
        public Option<? extends SearchRestriction> visitOrExpr(ScimFilterParser.OrExprContext ctx) {
            Option<? extends SearchRestriction> left = visit(ctx.expr(0));
            Option<? extends SearchRestriction> right = visit(ctx.expr(1));

            // Same rule as AND: both sides must translate, or the whole OR is none.
            return left.map(l -> right.map(r -> Combine.anyOf(l, r))).flatMap(Function.identity());
        }

        /**
         * Presence tests, NOT and bracketed attribute filters have no Crowd translation here. Any
         * of them anywhere makes the whole filter unsupported.
         */
        @Override
        public Option<? extends SearchRestriction> visitPresentExpr(ScimFilterParser.PresentExprContext ctx) {
            return Option.none();
        }

        @Override
        public Option<? extends SearchRestriction> visitNotExpr(ScimFilterParser.NotExprContext ctx) {
            return Option.none();
        }

        @Override
        public Option<? extends SearchRestriction> visitAttrFilterExpr(ScimFilterParser.AttrFilterExprContext ctx) {
            return Option.none();
        }

        <V> Option<PropertyRestriction<V>> createPropertyRestriction(
                Property<V> property,
                String operator,
                V value
        ) {

            // Only equality is translated; operators such as "co" or "sw" give none.
            Restriction.RestrictionWithProperty<V> restriction = Restriction.on(property);
            if (StringUtils.equals("eq", operator)) {
                return Option.of(restriction.exactlyMatching(value));
            } else {
                return Option.none();
            }
        }
    }

    /**
     * displayName is matched against the Crowd group name. Its operator is passed as written, so
     * only the lowercase "eq" is accepted for it.
     */
    private static class GroupTransformerVisitor extends TransformerVisitor {

        @Override
        public Option<? extends SearchRestriction> visitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
            Tuple3<String, String, String> args = unwrapArgs(ctx);

            if (StringUtils.equals("displayName", args._1)) {
                return createPropertyRestriction(
                        GroupTermKeys.NAME,
                        args._2,
                        args._3);
            } else {
                return super.visitOperatorExpr(ctx);
            }
        }
    }

    /**
     * userName maps to the Crowd username term, while the enterprise manager value and externalId
     * map to the SCIM attributes that UserDTO reads back.
     */
    private static class UserTransformerVisitor extends TransformerVisitor {
        @Override
        public Option<? extends SearchRestriction> visitOperatorExpr(ScimFilterParser.OperatorExprContext ctx) {
            Tuple3<String, String, String> args = unwrapArgs(ctx);

            if (StringUtils.equals("userName", args._1)) {
                return createPropertyRestriction(
                        UserTermKeys.USERNAME,
                        StringUtils.lowerCase(args._2),
                        args._3);
            } else if (StringUtils.equals(
                    String.format("%s.%s.%s", "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User", "manager", "value"), args._1)) {
                return createPropertyRestriction(
                        PropertyUtils.ofTypeString("ksso.scim.ue.managerId"),
                        StringUtils.lowerCase(args._2),
                        args._3);
            } else if (StringUtils.equals("externalId", args._1)) {
                return createPropertyRestriction(
                        PropertyUtils.ofTypeString("ksso.scim.extId"),
                        StringUtils.lowerCase(args._2),
                        args._3);
            } else {
                return super.visitOperatorExpr(ctx);
            }
        }
    }
}
