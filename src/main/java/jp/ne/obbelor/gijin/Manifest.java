/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package jp.ne.obbelor.gijin;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="jp.ne.obbelor.gijin.permission.C2D_MESSAGE"; 
    } 
}
