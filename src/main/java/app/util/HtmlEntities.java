package app.util;

import java.io.IOException;
import java.util.HashMap;

/**
 * Static lookup from HTML entity names to code points, plus helpers that read a page title from a
 * file.
 */
public abstract class HtmlEntities {

    /**
     * Raw map from entity name (String) to code point (Integer, autoboxed in populate). It is
     * filled once in the static initializer and only read afterwards.
     */
    private static final HashMap entities = new HashMap();

    private static final char[] commentEnd;

    static {
        // populate runs before any lookup can happen; commentEnd is used only by stripComments.
        populate();
        commentEnd = "-->".toCharArray();
    }

    public HtmlEntities() {
    }

    /**
     * Lookup is case-sensitive: "Sigma" and "sigma", and "larr" and "lArr", are distinct keys.
     * Returns -1 for an unknown name, and for null, since HashMap.get(null) finds no entry here.
     * For example, "amp" gives 38, so "&amp;" decodes to '&'.
     */
    public static int codePointOf(String name) {
        Integer index = (Integer) entities.get(name);
        if (index == null) {
            return -1;
        } else {
            return index;
        }
    }

    /**
     * Each name maps to a decimal code point. Every value listed lies below 65536, so each decodes
     * to a single char. Names must be unique, because a second put under the same name would
     * silently replace the first value. Entry order does not matter to lookups, so groups need not
     * be sorted; for example, "weierp" is added before "image".
     */
    private static void populate() {
        // Decodes to 160, not to an ordinary space, and String.trim does not remove it.
        entities.put("nbsp", 160); // no-break space 
        entities.put("iexcl", 161); // inverted exclamation mark
        entities.put("cent", 162); // cent sign
        entities.put("pound", 163); // pound sign
        entities.put("curren", 164); // currency sign 
        entities.put("yen", 165); // yen sign 
        entities.put("brvbar", 166); // broken bar 
        entities.put("sect", 167); // section sign 
        entities.put("uml", 168); // diaeresis 
        entities.put("copy", 169); // copyright sign 
        entities.put("ordf", 170); // feminine ordinal indicator
        entities.put("laquo", 171); // left-pointing double angle quotation mark 
        entities.put("not", 172); // not sign
        entities.put("shy", 173); // soft hyphen
        entities.put("reg", 174); // registered sign 
        entities.put("macr", 175); // macron 
        entities.put("deg", 176); // degree sign 
        entities.put("plusmn", 177); // plus-minus sign 
        entities.put("sup2", 178); // superscript two 
        entities.put("sup3", 179); // superscript three 
        entities.put("acute", 180); // acute accent 
        entities.put("micro", 181); // micro sign 
        entities.put("para", 182); // pilcrow sign 
        entities.put("middot", 183); // middle dot 
        entities.put("cedil", 184); // cedilla 
        entities.put("sup1", 185); // superscript one
        entities.put("ordm", 186); // masculine ordinal indicator 
        entities.put("raquo", 187); // right-pointing double angle quotation mark
        entities.put("frac14", 188); // vulgar fraction one quarter 
        entities.put("frac12", 189); // vulgar fraction one half
        entities.put("frac34", 190); // vulgar fraction three quarters 
        entities.put("iquest", 191); //inverted question mark 
        entities.put("Agrave", 192); // latin capital A with grave accent 
        entities.put("Aacute", 193); // latin capital A with acute accent 
        entities.put("Acirc", 194); // latin capital A with circumflex 
        entities.put("Atilde", 195); // latin capital A with tilde 
        entities.put("Auml", 196); // latin capital A with diaeresis 
        entities.put("Aring", 197); // latin capital A with ring above 
        entities.put("AElig", 198); // latin capital A ligature AE 
        entities.put("Ccedil", 199); // latin capital C with cedilla 
        entities.put("Egrave", 200); // latin capital E with grave accent 
        entities.put("Eacute", 201); // latin capital E with acute accent 
        entities.put("Ecirc", 202); // latin capital E with circumflex 
        entities.put("Euml", 203); // latin capital E with diaeresis 
        entities.put("Igrave", 204); // latin capital I with grave accent 
        entities.put("Iacute", 205); // latin capital I with acute accent 
        entities.put("Icirc", 206); // latin capital I with circumflex 
        entities.put("Iuml", 207); // latin capital I with diaeresis 
        entities.put("ETH", 208); // latin capital ETH 
        entities.put("Ntilde", 209); // latin capital N with tilde 
        entities.put("Ograve", 210); // latin capital O with grave accent 
        entities.put("Oacute", 211); // latin capital O with acute accent 
        entities.put("Ocirc", 212); // latin capital O with circumflex 
        entities.put("Otilde", 213); // latin capital O with tilde 
        entities.put("Ouml", 214); // latin capital O with diaeresis 
        entities.put("times", 215); // multiplication sign 
        entities.put("Oslash", 216); // latin capital O with stroke 
        entities.put("Ugrave", 217); // latin capital U with grave accent 
        entities.put("Uacute", 218); // latin capital U with acute accent 
        entities.put("Ucirc", 219); // latin capital U with circumflex 
        entities.put("Uuml", 220); // latin capital U with diaeresis 
        entities.put("Yacute", 221); // latin capital Y with acute accent 
        entities.put("THORN", 222); // latin capital THORN 
        entities.put("szlig", 223); // latin small sharp s ligature 
        entities.put("agrave", 224); // latin small a with grave accent 
        entities.put("aacute", 225); // latin small a with acute accent 
        entities.put("acirc", 226); // latin small a with circumflex 
        entities.put("atilde", 227); // latin small a with tilde 
        entities.put("auml", 228); // latin small a with diaeresis 
        entities.put("aring", 229); // latin small a with ring above 
        entities.put("aelig", 230); // latin small ae ligature 
        entities.put("ccedil", 231); // latin small c with cedilla 
        entities.put("egrave", 232); // latin small e with grave accent 
        entities.put("eacute", 233); // latin small e with acute accent 
        entities.put("ecirc", 234); // latin small e with circumflex 
        entities.put("euml", 235); // latin small e with diaeresis 
        entities.put("igrave", 236); // latin small i with grave accent 
        entities.put("iacute", 237); // latin small i with acute accent 
        entities.put("icirc", 238); // latin small i with circumflex 
        entities.put("iuml", 239); // latin small i with diaeresis 
        entities.put("eth", 240); // latin small eth 
        entities.put("ntilde", 241); // latin small n with tilde 
        entities.put("ograve", 242); // latin small o with grave accent 
        entities.put("oacute", 243); // latin small o with acute accent 
        entities.put("ocirc", 244); // latin small o with circumflex
        entities.put("otilde", 245); // latin small o with tilde 
        entities.put("ouml", 246); // latin small o with diaeresis 
        entities.put("divide", 247); // division sign 
        entities.put("oslash", 248); // latin small o with stroke 
        entities.put("ugrave", 249); // latin small u with grave accent 
        entities.put("uacute", 250); // latin small u with acute accent 
        entities.put("ucirc", 251); // latin small u with circumflex 
        entities.put("uuml", 252); // latin small u with diaeresis 
        entities.put("yacute", 253); // latin small y with acute accent 
        entities.put("thorn", 254); // latin small thorn 
        entities.put("yuml", 255); // latin small y with diaeresis 
        entities.put("fnof", 402); // latin small f with hook 
        entities.put("Alpha", 913); // greek capital alpha 
        entities.put("Beta", 914); // greek capital beta 
        entities.put("Gamma", 915); // greek capital gamma 
        entities.put("Delta", 916); // greek capital delta 
        entities.put("Epsilon", 917); // greek capital epsilon 
        entities.put("Zeta", 918); // greek capital zeta 
        entities.put("Eta", 919); // greek capital eta 
        entities.put("Theta", 920); // greek capital theta 
        entities.put("Iota", 921); // greek capital iota 
        entities.put("Kappa", 922); // greek capital kappa 
        entities.put("Lambda", 923); // greek capital lambda 
        entities.put("Mu", 924); // greek capital mu 
        entities.put("Nu", 925); // greek capital nu 
        entities.put("Xi", 926); // greek capital xi 
        entities.put("Omicron", 927); // greek capital omicron 
        entities.put("Pi", 928); // greek capital pi 
        entities.put("Rho", 929); // greek capital rho
        // NOTE: there is no Sigmaf 
        entities.put("Sigma", 931); // greek capital sigma
        entities.put("Tau", 932); // greek capital tau 
        entities.put("Upsilon", 933); // greek capital upsilon 
        entities.put("Phi", 934); // greek capital phi 
        entities.put("Chi", 935); // greek capital chi 
        entities.put("Psi", 936); // greek capital psi 
        entities.put("Omega", 937); // greek capital omega 
        entities.put("alpha", 945); // greek small alpha 
        entities.put("beta", 946); // greek small beta 
        entities.put("gamma", 947); // greek small gamma 
        entities.put("delta", 948); // greek small delta 
        entities.put("epsilon", 949); // greek small epsilon 
        entities.put("zeta", 950); // greek small zeta 
        entities.put("eta", 951); // greek small eta 
        entities.put("theta", 952); // greek small theta
        entities.put("iota", 953); // greek small iota 
        entities.put("kappa", 954); // greek small kappa 
        entities.put("lambda", 955); // greek small lambda 
        entities.put("mu", 956); // greek small mu 
        entities.put("nu", 957); // greek small nu 
        entities.put("xi", 958); // greek small xi 
        entities.put("omicron", 959); // greek small omicron 
        entities.put("pi", 960); // greek small pi 
        entities.put("rho", 961); // greek small rho 
        entities.put("sigmaf", 962); // greek small final sigma 
        entities.put("sigma", 963); // greek small sigma 
        entities.put("tau", 964); // greek small tau 
        entities.put("upsilon", 965); // greek small upsilon 
        entities.put("phi", 966); // greek small phi 
        entities.put("chi", 967); // greek small chi 
        entities.put("psi", 968); // greek small psi 
        entities.put("omega", 969); // greek small omega
        entities.put("thetasym", 977); // greek theta symbol 
        entities.put("upsih", 978); // greek upsilon with hook symbol
        entities.put("piv", 982); // greek pi symbol 
        // General Punctuation
        entities.put("bull", 8226); // bullet
        // bullet is NOT the same as bullet operator
        entities.put("hellip", 8230); // horizontal ellipsis 
        // ellipsis is the three dot
        entities.put("prime", 8242); // prime is minutes/feet 
        entities.put("Prime", 8243); // double prime is seconds/inches 
        entities.put("oline", 8254); // overline is spacing overscrore 
        entities.put("frasl", 8260); // fraction slash 
        // Letterlike Symbols
        entities.put("weierp", 8472); // script capital P power set
        // Weierstrass p
        entities.put("image", 8465); // blackletter capital I imaginary part
        entities.put("real", 8476); // blackletter capital R real part symbol
        entities.put("trade", 8482); // trade mark sign 
        entities.put("alefsym", 8501); // alef symbol is first transfinite
        // cardinal
        entities.put("larr", 8592); // leftwards arrow 
        entities.put("uarr", 8593); // upwards arrow 
        entities.put("rarr", 8594); // rightwards arrow 
        entities.put("darr", 8595); // downwards arrow 
        entities.put("harr", 8596); // left right arrow 
        entities.put("crarr", 8629); // downwards arrow with corner leftwards 
        entities.put("lArr", 8656); // leftwards double arrow
        entities.put("uArr", 8657); // upwards double arrow 
        entities.put("rArr", 8658); // rightwards double arrow 
        entities.put("dArr", 8659); // downwards double arrow 
        entities.put("hArr", 8660); // left right double arrow 
        // Mathematical Operators
        entities.put("forall", 8704); // for all 
        entities.put("part", 8706); // partial differential 
        entities.put("exist", 8707); // there exists 
        entities.put("empty", 8709); // empty set
        // empty set looks like diameter
        entities.put("nabla", 8711); // nabla is backward difference 
        entities.put("isin", 8712); // element of 
        entities.put("notin", 8713); // not an element of 
        entities.put("ni", 8715); // contains as member 
        // ni is similar to isin
        entities.put("prod", 8719); // n-ary product is product sign 
        // prod is similar to Pi
        entities.put("sum", 8721); // n-ary sumation 
        // sum is similar to Sigma
        entities.put("minus", 8722); // minus sign 
        entities.put("lowast", 8727); // asterisk operator 
        entities.put("radic", 8730); // square root is radical sign 
        entities.put("prop", 8733); // proportional to
        entities.put("infin", 8734); // infinity 
        entities.put("ang", 8736); // angle
        entities.put("and", 8743); // logical and is wedge
        entities.put("or", 8744); // logical or is vee
        entities.put("cap", 8745); // intersection is cap 
        entities.put("cup", 8746); // union is cup 
        entities.put("int", 8747); // integral 
        entities.put("there4", 8756); // therefore 
        entities.put("sim", 8764); // tilde operator is varies with 
        // tilde operator is NOT the same character as tilde
        entities.put("cong", 8773); // approximately equal to 
        entities.put("asymp", 8776); // almost equal to is asymptotic to
        entities.put("ne", 8800); // not equal to 
        entities.put("equiv", 8801); // identical to 
        entities.put("le", 8804); // less-than or equal to 
        entities.put("ge", 8805); // greater-than or equal to 
        entities.put("sub", 8834); // subset of 
        entities.put("sup", 8835); // superset of 
        entities.put("nsub", 8836); // not a subset of 
        entities.put("sube", 8838); // subset of or equal to 
        entities.put("supe", 8839); // superset of or equal to 
        entities.put("oplus", 8853); // circled plus is direct sum 
        entities.put("otimes", 8855); // circled times is vector product 
        entities.put("perp", 8869); // up tack is orthogonal to 
        // perp is similar to up tack
        entities.put("sdot", 8901); // dot operator 
        // dot operator is NOT the same character as middle dot
        // Miscellaneous Technical
        entities.put("lceil", 8968); // left ceiling is apl upstile 
        entities.put("rceil", 8969); // right ceiling 
        entities.put("lfloor", 8970); // left floor is apl downstile 
        entities.put("rfloor", 8971); // right floor 
        entities.put("lang", 9001); // left-pointing angle bracket 
        // lang is NOT the same character as 'less-than sign'
        entities.put("rang", 9002); // right-pointing angle bracket 
        // rang is NOT the same character as 'greater-than sign'
        // Geometric Shapes
        entities.put("loz", 9674); // lozenge 
        // Miscellaneous symbols
        entities.put("spades", 9824); // black spade suit 
        // black here seems to mean filled as opposed to hollow
        entities.put("clubs", 9827); // black club suit is shamrock 
        entities.put("hearts", 9829); // black heart suit is valentine 
        entities.put("diams", 9830); // black diamond suit 
        // C0 Controls and Basic Latin
        entities.put("quot", 34); // quotation mark = APL quote 
        entities.put("amp", 38); // ampersand 
        entities.put("lt", 60); // less-than sign 
        entities.put("gt", 62); // greater-than sign 
        // Latin Extended-A
        entities.put("OElig", 338); // latin capital ligature OE 
        entities.put("oelig", 339); // latin small ligature oe 
        // ligature is a misnomer, this is a separate character in some 
        // languages
        entities.put("Scaron", 352); // latin capital letter S with caron 
        entities.put("scaron", 353); // latin small letter s with caron 
        entities.put("Yuml", 376); // latin capital letter Y with diaeresis 
        // Spacing Modifier Letters
        entities.put("circ", 710); // modifier letter circumflex accent 
        entities.put("tilde", 732); // small tilde
        // General Punctuation
        entities.put("ensp", 8194); // en space 
        entities.put("emsp", 8195); // em space 
        entities.put("thinsp", 8201); // thin space 
        entities.put("zwnj", 8204); // zero width non-joiner 
        entities.put("zwj", 8205); // zero width joiner 
        entities.put("lrm", 8206); // left-to-right mark 
        entities.put("rlm", 8207); // right-to-left mark
        entities.put("ndash", 8211); // en dash 
        entities.put("mdash", 8212); // em dash 
        entities.put("lsquo", 8216); // left single quotation mark 
        entities.put("rsquo", 8217); // right single quotation mark 
        entities.put("sbquo", 8218); // single low-9 quotation mark 
        entities.put("ldquo", 8220); // left double quotation mark 
        entities.put("rdquo", 8221); // right double quotation mark 
        entities.put("bdquo", 8222); // double low-9 quotation mark 
        entities.put("dagger", 8224); // dagger, U+2020 ISOpub 
        entities.put("Dagger", 8225); // double dagger, U+2021 ISOpub 
        entities.put("permil", 8240); // per mille sign 
        entities.put("lsaquo", 8249); // single left-pointing angle quotation 
        entities.put("rsaquo", 8250); // single right-pointing angle quotation 
        entities.put("euro", 8364); // euro sign
    }

    /**
     * Blanks every "<!-- ... -->" in place with spaces, delimiters included, so the array length
     * and the positions of all other text stay the same. For example, "a<!--x-->b" becomes "a",
     * eight spaces, then "b". A comment with no closing "-->" is blanked up to size. Only data[0,
     * size) is read or written.
     */
    public static void stripComments(char[] data, int size) {
        int pos = 0;
        while (pos < size) {
            char ch = data[pos];
            pos++;
            switch (ch) {
                case '<':
                    // A '<' in the last position cannot open a comment.
                    if (pos >= size) {
                        return;
                    }
                    int pos0 = pos - 1;
                    // The opener is tested only when more than three characters follow '<', which
                    // keeps data[pos + 2] below size.
                    if (size - pos > 3) {
                        if (data[pos] == '!' &&
                                data[pos + 1] == '-' &&
                                data[pos + 2] == '-') {
                            pos += 3;
                            int i = TextUtil.indexOfSequence(data, pos, size, commentEnd);
                            if (i >= 0) {
                                // Scanning resumes after "-->", so a '<' inside a comment never
                                // starts another one.
                                pos = i + commentEnd.length;
                            } else {
                                pos = size;
                            }
                            while (pos0 < pos) {
                                data[pos0] = ' ';
                                pos0++;
                            }
                        }
                    }
            } // switch
        } // while
    }

    /**
     * Returns the trimmed title text, or null if the file cannot be read or has no complete title
     * element. Comments are blanked before the search, so a title tag inside a comment is ignored.
     * 4096 is the initial buffer size and the read chunk size.
     */
    public static String readTitle(String path, String encoding) {
        CharBuilder source;
        try {
            source = FileOps.readFile(path, encoding, 4096);
        } catch (IOException ex) {
            return null;
        }
        char[] data = source.getBuffer();
        int size = data.length;
        // Must run before extractTitle. Blanking keeps every offset, so the search sees the same
        // positions as the file text.
        stripComments(data, size);
        TitleExtractor.TitleResult result = TitleExtractor.extractTitle(data, 0, size);
        return result.text;
    }
} // class HtmlEntities
