/*
 * Public entry point for patterns. compile runs two stages: RegexCompiler2 turns the pattern into
 * a byte instruction stream, and RegexCompiler turns that stream into a CompileResult. The result
 * is wrapped in a StateCache, and every matching method delegates to it. validate runs the same
 * stages with an isRegion flag, only to raise errors, and discards the result. execute reports
 * failures through fields of MatchContext instead of throwing.
 */
package regex;

import app.util.ByteArrayBuilder;

public class Regex {
    public final int groupCount;

    /**
     * One cache serves every matching call on this instance, and execute resets it after running
     * out of memory.
     */
    private final StateCache program;

    Regex(int groupCount, StateCache program) {
        this.groupCount = groupCount;
        this.program = program;
    }

    public static Regex compile(String pattern, int flags) throws RegexException {
        RegexCompiler2 compiler2 = new RegexCompiler2(pattern);
        ByteArrayBuilder instructionBytes = compiler2.compile();
        RegexCompiler compiler = new RegexCompiler(instructionBytes, flags, false);
        CompileResult compiled = compiler.compile();
        StateCache program = new StateCache(compiled);
        // groupCount takes its value from the compiled result's size.
        Regex regex = new Regex(compiled.getSize(), program);
        return regex;
    }

    public static String escape(String text) {
        return RegexLexer.quote(text);
    }

    public static int scan(char[] characters, int offset, int length) {
        return RegexLexer.skipHexEscape(characters, offset, length);
    }

    public static void validate(String pattern, int flags, boolean isRegion) throws RegexException {
        RegexCompiler2 compiler2 = new RegexCompiler2(pattern);
        ByteArrayBuilder instructionBytes = compiler2.compile();
        RegexCompiler compiler = new RegexCompiler(instructionBytes, flags, isRegion);
        try {
            compiler.compile();
        } catch (OutOfMemoryError e) {
            System.gc();
            throw new RegexException(6);
        }
    }

    public int match(char[] characters, int offset, int length) {
        return program.match(characters, offset, length);
    }

    public void execute(MatchContext matchContext) {
        // The three outcome fields are cleared first, so values from an earlier call on the same
        // context do not carry over.
        matchContext.status = 0;
        matchContext.result = null;
        matchContext.errorMessage = null;
        try {
            matchContext.result = program.findForward(matchContext);
        } catch (OutOfMemoryError error) {
            program.reset();
            System.gc();
            matchContext.status = 1;
            matchContext.errorMessage = error.getMessage();
        } catch (Throwable error) {
            matchContext.status = 1;
            matchContext.errorMessage = error.getMessage();
        }
    }

    public Span lookup(Subject subject) {
        return program.findBackward(subject);
    }

    public Span lookupAll(Subject subject) {
        return program.findForward(subject);
    }

    public static class Subject {
        public char[] chars;
        public int offset;
        public int position;
        public int end;

        /**
         * Starts with position -1 and no characters, and callers fill in the public fields.
         */
        public Subject() {
            this.position = -1;
        }

        /**
         * The fourth argument is stored as end as given; it is not added to offset.
         */
        public Subject(char[] characters, int offset, int position, int length) {
            this.chars = characters;
            this.offset = offset;
            this.position = position;
            this.end = length;
        }
    }

    public static class Span {
        public final int start;  // start position of match
        public final int end;  // end position of match

        Span(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Extends Subject so it can go straight to findForward. The extra fields receive the outcome
     * of execute.
     */
    public static class MatchContext extends Subject {
        public int status;
        public Span result;
        public String errorMessage;
    }
}
