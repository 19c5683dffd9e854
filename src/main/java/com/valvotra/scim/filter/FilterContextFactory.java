/*
 * Builds an ANTLR lexer and parser over one input string and runs either the filter rule or the
 * patchPath rule on it. Both the lexer and the parser get one shared listener that throws, so the
 * first lexical or syntax error ends parsing with an IllegalArgumentException instead of returning
 * a partly recovered tree.
 */
package com.valvotra.scim.filter;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Parses SCIM filters (RFC 7644 section 3.4.2.2) and PATCH paths (section 3.5.2). Any syntax
 * error throws an IllegalArgumentException naming the position, instead of ANTLR's recovery.
 */
public class FilterContextFactory {

    private FilterContextFactory() {
    }

    public static ScimFilterParser.FilterContext parseFilter(String filter) {
        return parser(filter).filter();
    }

    public static ScimFilterParser.PatchPathContext parsePatchPath(String path) {
        return parser(path).patchPath();
    }

    private static ScimFilterParser parser(String input) {
        ScimFilterLexer lexer = new ScimFilterLexer(CharStreams.fromString(input));
        // The default listener is removed first; otherwise it would still print each error to
        // standard error before the throwing listener runs.
        lexer.removeErrorListeners();
        lexer.addErrorListener(ThrowingErrorListener.INSTANCE);
        ScimFilterParser parser = new ScimFilterParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(ThrowingErrorListener.INSTANCE);
        return parser;
    }

    private static class ThrowingErrorListener extends BaseErrorListener {
        /**
         * The listener holds no state, so one instance is shared by every lexer and parser.
         */
        static final ThrowingErrorListener INSTANCE = new ThrowingErrorListener();

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                int charPositionInLine, String msg, RecognitionException e) {
            // Only the column is reported, counted from 0 by ANTLR. A bad token at column 9 gives
            // "position 9: " followed by ANTLR's message.
            throw new IllegalArgumentException("position " + charPositionInLine + ": " + msg);
        }
    }
}
