/*
 * Holds one SCIM patch operation: its type, its parsed path, the raw path string and the supplied
 * value. splitOutMembershipOp sends operations whose raw path mentions members to group membership
 * requests. Every other operation is returned unchanged for ordinary attribute patching. The
 * nested Type enum has a three-way fold, so callers supply one supplier per operation kind and
 * exactly one of them runs.
 */
package com.valvotra.scim.patch;

import com.atlassian.json.jsonorg.JSONArray;
import com.valvotra.scim.filter.ScimFilterParser;
import com.valvotra.scim.schema.requests.AddMembershipRequest;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.RemoveMembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceMembersRequest;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public class PatchOperation {

    /**
     * The parse tree that JsonPatchAttributeVisitor visits. The constructor rejects null here and
     * for type.
     */
    private final ScimFilterParser.PatchPathContext ppc;
    private final Type type;
    /**
     * This may be null when constructed, but splitOutMembershipOp calls contains on it, so it must
     * be non-null before that method is used.
     */
    private final String rawPath;
    private final Object value;

    public PatchOperation(Type type, ScimFilterParser.PatchPathContext ppc, String rawPath, Object value) {
        this.type = Objects.requireNonNull(type);
        this.ppc = Objects.requireNonNull(ppc);
        this.rawPath = rawPath;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public ScimFilterParser.PatchPathContext getPath() {
        return ppc;
    }

    public String getRawPath() {
        return rawPath;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Any raw path containing the substring "members" is routed to a membership request chosen by
     * type. Anything else comes back as Left(this) for ordinary patching. The three branches are
     * wrapped in suppliers so that only the one fold picks is ever evaluated.
     */
    public Validation<Seq<ValidationError>,Either<PatchOperation,MembershipRequest>> splitOutMembershipOp(String gid) {
        if(rawPath.contains("members")) {

            // Add a membership request
            Supplier<Validation<Seq<ValidationError>, Either<PatchOperation,MembershipRequest>>> addMembershipReq = () -> {
                // Add needs a JSON array of objects. Each object's "value" string is kept, and
                // missing or empty entries are dropped. Example: [{"value":"u1"},{"display":"x"}]
                // gives [u1]. An array with no usable ids is rejected.
                if(value instanceof JSONArray) {
                    List<String> values = JsonUtils.jsonObjectStream(value)
                            .map(jsonObj -> Option.of(jsonObj.getString("value")).getOrElse(""))
                            .filter(value -> value.length() > 0).toList();
                    if(values.isEmpty())
                        return ValidationError.invalidAttributeSeq("value",
                                "The 'value' field must contain an array with userids {value:<userId>}");
                    return Validation.valid(Either.right(new AddMembershipRequest(gid, values)));
                }
                return ValidationError.invalidAttributeSeq("value",
                        "The 'value' field must contain an array with userids {value:<userId>}");
            };

            // Remove membership request
            Supplier<Validation<Seq<ValidationError>, Either<PatchOperation, MembershipRequest>>> removeMembershipReq = () -> {
                // The user id is taken from the path text between 'value eq "' and '"]'. Example:
                // members[value eq "u1"] gives u1. A bare "members" path has no marker, so
                // substringAfter returns an empty string and the value body is used instead.
                String userId = StringUtils.substringBefore(StringUtils.substringAfter(rawPath, "value eq \""), "\"]");
                if (userId.isEmpty()) {
                    List<String> values = JsonUtils.jsonObjectStream(value)
                            .map(jsonObj -> Option.of(jsonObj.getString("value")).getOrElse(""))
                            .filter(value -> value.length() > 0).toList();
                    // A remove with neither a path id nor any listed ids becomes a replace with an
                    // empty list, which clears every member.
                    if(values.isEmpty())
                        return Validation.valid(Either.right(new ReplaceMembersRequest(gid, List.empty())));
                    return Validation.valid(Either.right(new RemoveMembershipRequest(gid, values)));
                } else
                    return Validation.valid(Either.right(new RemoveMembershipRequest(gid, List.of(userId))));
            };
            // Replace member request
            Supplier<Validation<Seq<ValidationError>, Either<PatchOperation,MembershipRequest>>> replaceMembershipReq = () -> {
                if(value instanceof JSONArray) {
                    // Replace follows the same extraction rules as add. The difference is that the
                    // surviving ids make up the complete new member list.
                    List<String> values = JsonUtils.jsonObjectStream((JSONArray) value)
                            .map(jsonObj -> Option.of(jsonObj.getString("value")).getOrElse(""))
                            .filter(value -> value.length() > 0).toList();
                    if(values.isEmpty())
                        return ValidationError.invalidAttributeSeq("value",
                                "The 'value' field must contain an array with userids {value:<userId>}");
                    return Validation.valid(Either.right(new ReplaceMembersRequest(gid, values)));
                }
                return ValidationError.invalidAttributeSeq("value",
                        "The 'value' field must contain an array with userids {value:<userId>}");
            };

            // Dispatching on type guarantees that exactly one membership branch builds the result.
            return type.fold(addMembershipReq,removeMembershipReq, replaceMembershipReq);
        } else {
            return Validation.valid(Either.left(this));
        }
    }

    @Override
    public String toString() {
        // The path comes from the parse tree's text rather than rawPath.
        return "PatchOperation{" +
               "type=" + type +
               ", path='" + ppc.getText() + '\'' +
               ", value=" + value +
               '}';
    }

    /**
     * Each constant overrides fold and invokes only its own supplier. This gives callers an
     * exhaustive three-way switch, and any new constant has to implement fold.
     */
    public enum Type {
        ADD {
            @Override
            public <T> T fold(Supplier<T> onAdd,
                              Supplier<T> onRemove,
                              Supplier<T> onReplace) {
                return onAdd.get();
            }
        },
        REMOVE {
            @Override
            public <T> T fold(Supplier<T> onAdd,
                              Supplier<T> onRemove,
                              Supplier<T> onReplace) {
                return onRemove.get();
            }
        },
        REPLACE {
            @Override
            public <T> T fold(Supplier<T> onAdd,
                              Supplier<T> onRemove,
                              Supplier<T> onReplace) {
                return onReplace.get();
            }
        };

        public abstract <T> T fold(
                Supplier<T> onAdd,
                Supplier<T> onRemove,
                Supplier<T> onReplace);
    }
}
