/*
 * Applies one patch operation to a mutation tree by visiting its parsed path. A plain attribute
 * path is resolved from the root container. A path with a value selection filter first picks
 * matching elements, then optionally descends into trailing attribute names. Targets are resolved
 * against the bases, and the operation type picks add, remove or replace for each target. When add
 * or replace finds nothing to act on, the value is inserted under each base instead. Failures come
 * back as a single ValidationError instead of being thrown.
 */
package com.valvotra.scim.patch;

import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.filter.ScimFilterBaseVisitor;
import com.valvotra.scim.filter.ScimFilterParser;
import com.valvotra.scim.schema.evaluation.json.MutationContainerContext;
import com.valvotra.scim.schema.evaluation.json.MutationContext;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Validation;

import java.util.function.Function;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Visits patch elements, applying them on top of a container context
 */
public class JsonPatchAttributeVisitor
    extends ScimFilterBaseVisitor<Validation<ValidationError, Void>> {

  /**
   * The root of the tree this visitor changes. It is shared with the caller, so the changes are
   * visible after the visit returns.
   */
  private final MutationContainerContext containerContext;
  /**
   * Supplies the operation type, the value to write and the raw path used in error messages.
   */
  private final PatchOperation patchOp;

  public JsonPatchAttributeVisitor(MutationContainerContext containerContext,
                                   PatchOperation patchOp) {
    this.containerContext = containerContext;
    this.patchOp = patchOp;
  }

  @Override
  public Validation<ValidationError, Void>
  visitPatchAttribute(ScimFilterParser.PatchAttributeContext ctx) {
    // A plain path is resolved from the single root container. With add or replace, a missing
    // attribute is created there rather than reported.
    final Seq<String> attrPath = PatchUtil.toPathList(ctx.attrPath());
    final Object value = patchOp.getValue();
    final List<MutationContainerContext> bases = List.of(containerContext);
    return applyOrInsert(attrPath, value, bases);
  }

  @Override
  public Validation<ValidationError, Void>
  visitPatchAttributeFiltered(ScimFilterParser.PatchAttributeFilteredContext ctx) {
    final ScimFilterParser.AttrFilterContext afc = ctx.attrFilter();
    final Seq<String> path = PatchUtil.toPathList(afc.attrPath());
    final ScimFilterParser.ExprContext valueSelectionFilter = afc.expr();
    // Attribute selection filter is only supported on top of containers (multi-valued/complex)
    final List<MutationContext> targets = containerContext.resolve(path);
    // The filter can only select among the children of a container, so a path that resolves to
    // even one scalar rejects the whole operation before anything is changed.
    if (targets.find(mc -> !(mc instanceof MutationContainerContext))
        .isDefined()) {
      return Validation.invalid(
          new ValidationError(ScimErrorType.INVALID_PATH,
              String.format("'%s' is not a container context, " +
                  "attribute selection filters cannot be applied to such elements", path)));
    }
    // Each container yields the elements that match the filter. These lists are flattened, so
    // matches from several containers are handled together.
    final List<MutationContext> resolved =
        targets.map(mc -> (MutationContainerContext) mc)
            .map(mc -> mc.getByValueSelectionFilter(valueSelectionFilter))
            .flatMap(l -> l);
    // An empty match is an error for every operation type. Unlike plain paths, filtered add or
    // replace never creates a new element.
    if (resolved.isEmpty()) {
      return Validation.invalid(
          new ValidationError(ScimErrorType.NO_TARGET,
              String.format("value selection filter doesn't match any records (%s)",
                  patchOp.getRawPath())));
    }
    // These are the attribute names after the closing bracket. Example: emails[type eq
    // "work"].value gives [value], while emails[type eq "work"] gives an empty list and the
    // matched elements themselves are patched.
    final Seq<String> remainder =
        List.ofAll(ctx.ATTRNAME()).map(ParseTree::getText);
    if (remainder.isEmpty()) {
      return apply(patchOp.getValue(), resolved);
    } else {
      // Matched elements that are not containers cannot hold sub-attributes, so they are dropped
      // here without any error.
      final List<MutationContainerContext> containerResolved =
          resolved.filter(r -> r instanceof MutationContainerContext)
              .map(r -> (MutationContainerContext) r);
      return applyOrInsert(remainder, patchOp.getValue(), containerResolved);
    }
  }

  private Validation<ValidationError, Void>
  applyOrInsert(Seq<String> attrPath, Object value, List<MutationContainerContext> resolveBases) {
    // If no base has the path and the operation is add or replace, the value is inserted under
    // every base. The loop stops at the first failed insert, and any inserts already made stay in
    // place. A remove that finds nothing reaches apply with an empty list and is reported as
    // valid.
    List<MutationContext> resolved = resolveBases.map(base -> base.resolve(attrPath)).flatMap(ml -> ml);
    if (resolved.isEmpty() && shouldMakeParents(patchOp.getType())) {
      for (MutationContainerContext base : resolveBases) {
        final Validation<ValidationError, Void> validation =
            base.insertValue(attrPath, value);
        if (validation.isInvalid()) {
          return validation;
        }
      }
      return Validation.valid(null);
    } else {
      return apply(value, resolved);
    }
  }

  private Validation<ValidationError, Void>
  apply(Object value, List<MutationContext> resolvedTargets) {
    final PatchOperation.Type type = this.patchOp.getType();
    // fold turns the operation type into a per-target action: add appends the value, remove
    // deletes the target and replace overwrites it.
    final Function<MutationContext, Validation<ValidationError, Void>> patchFunc =
        type.fold(
            () -> (MutationContext targetContext) -> targetContext.addValue(value),
            () -> MutationContext::remove,
            () -> (MutationContext targetContext) -> targetContext.replace(value));
    // The vavr List is strict, so map applies the patch to every target before find runs. A
    // failure on one target does not stop the others, and only the first failure is returned.
    return resolvedTargets.map(patchFunc)
        .find(Validation::isInvalid)
        .getOrElse(Validation.valid(null));
  }

  /**
   * Only add and replace may create missing attributes on the way to a target.
   */
  private static boolean shouldMakeParents(PatchOperation.Type type) {
    return type == PatchOperation.Type.ADD ||
        type == PatchOperation.Type.REPLACE;
  }
}
