/*
 * Resolves Android resource ids from names at run time. A shared instance keeps the package name
 * and Resources from the first Context given to getInstance. Each getter passes a name, a fixed
 * type and that package to Resources.getIdentifier.
 */
package co.velsatro.android.utils;

import android.content.Context;
import android.content.res.Resources;

public class Resource {
	
	private static Resource mcResource;
	
    private String pkg;
    private Resources resources;
    
    private Resource(Context ctx) {
        pkg = ctx.getPackageName();
        resources = ctx.getResources();
    }
    
    /**
     * Only the first call's Context is kept. With contexts A then B, both calls return the object
     * that reads A's package and resources.
     */
    public static Resource getInstance(Context ctx) {
        if (mcResource == null) { 
        	mcResource = new Resource(ctx); 
        }
        return mcResource;
    }

    /**
     * Generic form of the typed getters below: type is a resource type name such as "string" or
     * "drawable", searched in the stored package.
     */
    protected int getResourcesId(Context ctx, String type, String name) {
        // 0 is never a valid resource id, so it is the result both when no resource matches and
        // when getIdentifier throws.
        int res = 0;
        try {
            res = resources.getIdentifier(name, type, pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
	
    public int getStringId(String name) {
        int res = 0;
        try {
            // For example, name "app_name" gives the same id as R.string.app_name, or 0 if this
            // package has no such string.
            res = resources.getIdentifier(name, "string", pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    
    public int getColorId(String name) {
        int res = 0;
        try {
            res = resources.getIdentifier(name, "color", pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
   
    public int getDimenId(String name) {
        int res = 0;
        try {
            res = resources.getIdentifier(name, "dimen", pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    
    public int getStyleId(String name) {
        int res = 0;
        try {
            res = resources.getIdentifier(name, "style", pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    
    public int getLayoutId(String name) {
        int res = 0;
        try {
            res = resources.getIdentifier(name, "layout", pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    
    public int getViewId(String name) {
        int res = 0;
        try {
            // The "id" type covers ids declared with @+id, so the result suits findViewById.
            res = resources.getIdentifier(name, "id", pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    
    public int getAnimId(String name) {
        int res = 0;
        try {
            res = resources.getIdentifier(name, "anim", pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    
    public int getArrayId(String name) {
        int res = 0;
        try {
            res = resources.getIdentifier(name, "array", pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    
    public int getDrawableId(String name) {
        int res = 0;
        try {
            res = resources.getIdentifier(name, "drawable", pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    
    public int getRawId(String name) {
        int res = 0;
        try {
            // Raw resources are files under res/raw, looked up by file name without its extension.
            res = resources.getIdentifier(name, "raw", pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
