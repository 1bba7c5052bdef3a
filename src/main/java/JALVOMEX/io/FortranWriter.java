package JALVOMEX.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FortranWriter writes Fortran source lines to a file, indenting blocks and
 * breaking lines longer than 79 characters with continuation marks.
 */
public class FortranWriter
{

    /**
     * Strings that matches Fortran keywords that starts an identifier that will
     * cause the source code to indent for all lines between the begin matcher
     * match the beginning of the line and the end matcher match the beginning
     * of the line.
     */
    private static final String[] BEGIN_INDENT =
    { "BLOCK\\p{Space}*DATA",
            "DO",
            "FORALL",
            "FUNCTION",
            "IF",
            "INTERFACE",
            "MODULE",
            "TYPE\\p{Space}*[.[^\\(]]+",
            "PROGRAM",
            "SELECT",
            "SUBROUTINE",
            "CASE\\p{Space}*\\(",
            "WHERE",
            "CONTAINS",
            "ELSE",
            "ELSEWHERE",
    };

    /**
     * Strings that matches Fortran keywords that ends an identifier that will
     * cause the source code to indent for all lines between the begin matcher
     * match the beginning of the line and the end matcher match the beginning
     * of the line.
     */
    private static final String[] END_INDENT =
    { "END",
            "CASE\\p{Space}*\\(",
            "CONTAINS",
            "ELSE",
            "ELSEWHERE",
    };

    private static final int INDENT_CHARS = 4;
    private static final int MAX_LINE_LENGTH = 79;
    private File file;
    private int indent;

    /**
     * The first write on an instance truncates the file and later writes append. The indent level
     * also carries over between calls.
     */
    private boolean first_write = true;

    public FortranWriter(String fileName)
    {
        this.file = new File(fileName);
        this.indent = 0;
    }

    public void write(ArrayList<String> lines) throws IOException
    {
        write(lines.toArray(new String[lines.size()]));
    }

    public void write(String[] lines) throws IOException
    {
        FileWriter writer;
        if (first_write)
        {
            writer = new FileWriter(file, false);
            first_write = false;
        }
        else
        {
            writer = new FileWriter(file, true);
        }
        String line;

        for (int lIndex = 0; lIndex < lines.length; lIndex++)
        {
            // Caller indentation is discarded; only the keyword rules below set it.
            line = lines[lIndex].trim();

            // Empty lines and comment lines take the current indent but never change it, even if
            // they contain a keyword.
            if (line.length() <= 0) // empty lines are written without changing the indentation
            {
                writer.write(getIndent() + line + "\n");
                continue;
            }
            if (line.charAt(0) == '!') // comments are written without changing the indentation
            {
                writer.write(getIndent() + line + "\n");
                continue;
            }

            // Closing keywords lower the indent before the line is written, so the line lines up
            // with its opening line. CASE, CONTAINS and ELSE are in both lists, so they are
            // outdented themselves and indent what follows.
            for (int i = 0; i < END_INDENT.length; i++)
            {
                if (line.matches("^\\p{Space}*" + END_INDENT[i] + ".*$"))
                {
                    indent -= INDENT_CHARS;
                }
            }

            if ((indent + line.length() > MAX_LINE_LENGTH))
            {

                String tmp_text;
                boolean first = true;

                for (tmp_text = line; tmp_text != null;)
                {

                    if (indent + tmp_text.length() > MAX_LINE_LENGTH)
                    {
                        // Continuation segments sit one step deeper than the first segment. This
                        // extra step is removed again after each segment.
                        if (!first)
                        {
                            indent += INDENT_CHARS;
                        }

                        // The search limit leaves room for " &". With indent 8 it searches up to
                        // index 69, giving at most 8 + 69 + 2 = 79 characters.
                        int i = tmp_text.lastIndexOf(" ", MAX_LINE_LENGTH
                                - indent - 2);

                        // If no space fits, the last space anywhere is used instead, which can
                        // give a longer line. If there is no space at all, the rest is written
                        // uncut and the loop ends after printing a message.
                        if (i == -1)
                        {
                            i = tmp_text.lastIndexOf(" ");
                            if (i == -1)
                            {
                                System.out.println("In " + file
                                        + ": Please cut the line \"" + line
                                        + "\" manually " + "if You have "
                                        + "problems compiling the program. "
                                        + "I can't see how to cut it properly");
                                writer.write(getIndent() + tmp_text + "\n");
                                if (!first)
                                {
                                    indent -= INDENT_CHARS;
                                }
                                break;
                            }
                        }

                        writer.write(getIndent() + tmp_text.substring(0, i) + " &" + "\n");
                        Pattern pattern = Pattern.compile("'[.[^']]*'");
                        Pattern pattern2 = Pattern.compile("^\\&[.[^']]*'");

                        Matcher matcher2 = pattern2.matcher(tmp_text);

                        Matcher matcher = pattern.matcher(tmp_text);
                        // a break inside a quoted string needs a leading '&' on the continuation line
                        boolean foundQuote = false;
                        while (matcher.find())
                        {
                            // When the split falls inside a quoted literal, an '&' is placed right
                            // after the space. The next segment then begins with '&', which a
                            // continued character context needs.
                            if (matcher.start() <= i && i < matcher.end())
                            {
                                tmp_text = tmp_text.substring(0, i + 1) + "&"
                                        + tmp_text.substring(i + 1);
                                foundQuote = true;
                            }
                        }
                        if (!foundQuote)
                        {
                            // A segment that already starts with '&' has the rest of a split
                            // literal before its closing quote. A split inside that span is marked
                            // the same way.
                            while (matcher2.find())
                            {
                                if (matcher2.start() <= i && i < matcher2.end())
                                {
                                    tmp_text = tmp_text.substring(0, i + 1)
                                            + "&" + tmp_text.substring(i + 1);
                                }
                            }
                        }
                        tmp_text = tmp_text.substring(i + 1);

                        if (!first)
                        {
                            indent -= INDENT_CHARS;
                        }
                        else
                        {
                            first = false;
                        }

                    }
                    else
                    {
                        indent += INDENT_CHARS;
                        writer.write(getIndent() + tmp_text + "\n");
                        indent -= INDENT_CHARS;

                        tmp_text = null;

                    }
                }

            }
            else
            {
                writer.write(getIndent() + line + "\n");
            }

            // Indentation rises only after the line is written, so an opening line stays at the
            // outer level. END lines and MODULE PROCEDURE open no block.
            for (int i = 0; i < BEGIN_INDENT.length; i++)
            {
                if (line.matches("^\\p{Space}*" + BEGIN_INDENT[i] + ".*$")
                        && !line.matches("^\\p{Space}*END.*$")
                        && !line.matches("^\\p{Space}*MODULE\\p{Space}+PROCEDURE\\p{Space}+.*$") 		
                		&& !line.matches("^\\p{Space}*MODULE\\p{Space}+procedure\\p{Space}+.*$") 		
						)
                {
                    indent += INDENT_CHARS;
                }
            }
        }
        writer.close();
    }

    private String getIndent()
    {
        String indentation = "";
        for (int row = 0; row < indent; row++)
            indentation += " ";
        return indentation;
    }
}
