package jp.co.elbelio.soft.hntrlibM;

import java.io.File;
import java.io.FilenameFilter;

/* package */
class HntrFnameFilter implements FilenameFilter
{
    /**
     * A string to compare directory element. It may contain '*' or '?' as
     * a sophisticated shell matches pattern. 
     */
    private String m_filename;

    /* adjust for Windows */
    private boolean m_needExtraCheck;
    
    /**
     * Whether this directory element is to be included in the list. In other
     * words, dir/name is accepted or not. 
     * @param dir Directory holding the element.
     * @param name Element.
     * @return boolean true if this element is to be included.
     * @see java.io.FilenameFilter.accept
     */
    public boolean accept(File dir, String name)
    {
        // A name is accepted on a plain match against the pattern first; the trailing-dot retry
        // below runs only when that fails.
        boolean ret = isFnmatch(name, m_filename);
        if(!ret &&  m_needExtraCheck) {
            // On Windows, a name without any dot is also tried with a trailing '.'. For example,
            // "README" then matches the patterns "README." and "*.".
            if(name.indexOf('.') == -1) {
                ret = isFnmatch(name + '.', m_filename);
            }
        }
        return ret;
    }
    
    /**
     * Constructor. 
     * @param filename A string to compare directory element. It may contain
     * '*' or '?' as a sophisticated shell matches pattern. 
     */
    public HntrFnameFilter(String filename)
    {
        m_filename = filename;
        // Decided once per filter from the "os.name" system property, so every accept() call on
        // this instance uses the same rule.
        if(System.getProperty("os.name").startsWith("Windows")) {
            m_needExtraCheck = true;
        } else {
            m_needExtraCheck = false;
        }
    }
    
    /**
     * Matching a file name and a (possiblly) pattern-containing string. 
     * @param filename File name to be found.
     * @param fpattern Either a file name or a string pattern.
     * @return boolean True: Both match.
     */
    private static boolean isFnmatch(String filename, String fpattern)
    {
        int iStar = fpattern.indexOf('*');
        int iQues = fpattern.indexOf('?');
        int size;

        // Without '*' or '?', the name must equal the pattern exactly, including case.
        if((iStar == -1) && (iQues == -1)) {
            /* No pattern matches */
            return (filename.compareTo(fpattern) == 0);
        }

        /* Select '*' or '?' (earlier) */
        boolean isQuestion = false;
        int i;
        // Whichever wildcard comes first is handled. For "a*b?" that is the '*' at index 1. The
        // two indexes can't be equal, so '>=' acts as '>'.
        if((iQues != -1) && ((iStar == -1) || (iStar >= iQues))) {
            /* Length of the string untill the first '?' or '*' */
            i = iQues;
            isQuestion = true;
        } else {
            i = iStar;
        }

        /* 0..i-1 characters must match */
        if((i != 0) && !filename.startsWith(fpattern.substring(0, i))){
            return false;
        }
        size = filename.length();
        if(isQuestion) {
            /* '?' matches exactly one character */
            if((i + 1) > size){
                // The name ends before the position the '?' needs, so nothing is left for it to
                // match.
                return false;
            } else if((i + 1) == size) {
                // The '?' takes the name's last character, so the rest of the pattern must match
                // an empty string; for example, "*" does and "x" does not.
                if(isFnmatch("", fpattern.substring(i + 1))){
                    return true;
                } else {
                    return false;
                }
            } else if((i + 1) == fpattern.length()){
                // The '?' is the last pattern character but the name still has more characters.
                return false;
            } else {
                // The '?' consumes one character from each string; matching continues on the
                // remainders.
                return isFnmatch(filename.substring(i + 1),
                                 fpattern.substring(i + 1));
            }
        } else {
            /* '*' case */
            if(i >= size){
                /* File name ends at the '*': matches only if the rest matches nothing */
                return isFnmatch("", fpattern.substring(i + 1));
            }  else if((i + 1) == (fpattern.length())){
                /* i.e. hoge*'\0' */
                return true;
            }
            
            /* Pattern branches further */
            String subPattern = fpattern.substring(i + 1);
            // Each suffix starting at i is tried, so '*' matches zero or more characters. For
            // example, "ab*c" against "abxxc" succeeds on the suffix "c".
            for(int j = i; j < size; j++) {
                if(isFnmatch(filename.substring(j), subPattern)){
                    return true;
                }
            }
            return false;
        } /* end of else */
    }
}
