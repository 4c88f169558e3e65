/*
 * Loads the native trace library from a fixed absolute path and reports failure as false instead
 * of throwing.
 */
package jp.co.elbelio.soft.hntrlibM;

class HntrJniNativeLibraryLoader
{
    public static boolean loadLibrary()
    {
        try {
            System.load("/opt/hitachi/common/lib/libhntr2si64j.so");
            return true;
        } catch (SecurityException e) {
            return false;
        } catch (UnsatisfiedLinkError e) {
            return false;
        } catch (Throwable t) {
            // Catching everything keeps HntrJniTrace's static initializer from failing when the
            // library cannot be loaded.
            return false;
        }
    }
}
