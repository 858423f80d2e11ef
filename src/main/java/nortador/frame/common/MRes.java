/*
 * Resolves Android resources by name at run time and wraps common framework lookups with guards
 * that return null or 0 instead of calling through with an empty name or a zero id. Name-based
 * methods go through getIdByName, which asks Resources.getIdentifier in the context's own package;
 * a result of 0 means not found and is logged with MLog. Styleable and id-array lookups instead
 * use reflection over the generated R class and its nested classes. No state is kept between
 * calls.
 */
package nortador.frame.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

public final class MRes
{
	/**
	 * Prefix of the XML attribute namespace for an app's own resources, to which a package name is
	 * appended.
	 */
	public static final String RESNameSpaceBASE = "http://schemas.android.com/apk/res/";
	
	public static View findViewById( View parent, int id)
	{
		// Id 0 is never a valid resource id, so it is treated like a missing view.
		if(id == 0 || parent == null) return null;
		
		return parent.findViewById(id);
	}
	
	public static View findViewById( Activity parent, int id)
	{
		if(id == 0 || parent == null) return null;
		
		return parent.findViewById(id);
	}
	
	public static View findViewById( Activity parent, String name)
	{
		if(TextUtils.isEmpty(name) || parent == null) return null;
		
		// The name is resolved in the activity's package; an unknown name yields 0 and returns
		// null before findViewById is called.
		final int v = MRes.id(parent, name);
		if(v == 0) return null;
		
		return parent.findViewById(v);
	}
	
	public static View findViewById( View parent, String name) 
	{
		if(TextUtils.isEmpty(name) || parent == null) return null;
		
		// The view's own Context supplies the package for the lookup.
		final int v = MRes.id(parent.getContext(), name);
		if(v == 0) return null;
		
		return parent.findViewById(v);
	}

	public static View inflate( LayoutInflater mInflater, int id, ViewGroup root)
	{
		if(mInflater == null || id == 0) return null;
		
		// As in LayoutInflater, a non-null root gets the new view attached and is itself returned.
		return mInflater.inflate(id, root);
	}
	
	public static View inflate( LayoutInflater mInflater, String name, ViewGroup root) 
	{
		if(mInflater == null || TextUtils.isEmpty(name)) return null;
		
		final int v = MRes.layout(mInflater.getContext(), name);
		if(v == 0) return null;
		
		return mInflater.inflate(v, root);
	}	
	
	public static View inflate( Context context, String name, ViewGroup root) 
	{
		if(context == null || TextUtils.isEmpty(name)) return null;
		
		final int v = MRes.layout(context, name);
		if(v == 0) return null;
		
		// LayoutInflater.from obtains an inflater for this context on each call.
		return LayoutInflater.from(context).inflate(v, root);
	}

	public static View inflate( Context context, int id, ViewGroup root)
	{
		if(context == null || id == 0) return null;
		
		return LayoutInflater.from(context).inflate(id, root);
	}	
	
	public static int id( Context context, String name) 
	{
		return MRes.getIdByName(context, "id", name);
	}

	public static int layout( Context context, String name) 
	{
		return MRes.getIdByName(context, "layout", name);
	}

	public static int drawable( Context context, String name) 
	{
		return MRes.getIdByName(context, "drawable", name);
	}

	public static Bitmap drawableBMP( Context context, String name) 
	{
		final int v = MRes.drawable(context, name);
		// context must be non-null here; decodeResource can still return null if the resource does
		// not decode as an image.
		return v == 0 ? null : BitmapFactory.decodeResource(context.getResources(), v);
	}	
	
	public static Bitmap drawableBMP( Context context, int id) 
	{
		return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
	}	
	
	public static int raw( Context context, String name) 
	{
		return MRes.getIdByName(context, "raw", name);
	}

	public static int string( Context context, String name) 
	{
		return MRes.getIdByName(context, "string", name);
	}

	public static int array( Context context, String name) 
	{
		return MRes.getIdByName(context, "array", name);
	}

	public static int color( Context context, String name) 
	{
		return MRes.getIdByName(context, "color", name);
	}
	
	public static int dimen( Context context, String name) 
	{
		return MRes.getIdByName(context, "dimen", name);
	}	
	
	public static int[]styleable( Context context, String name) 
	{
		// Resolved by reflection over R rather than getIdentifier; a missing field or a reflection
		// failure gives null.
		return (int[])MRes.getResourceId(context, name, "styleable");
	}
	
	public static int attr( Context context, String name) 
	{
		// Unboxes the matched field, with 0 when nothing matched.
		final Integer v = (Integer)MRes.getResourceId(context, name, "styleable");
		return v == null ? 0 : v.intValue();
	}
	
	/**
	 * 动态获取资源ID，通过字符串参数反射R.java文件获得资源的id
	 * @param context
	 * @param name 真实资源name(字符串)
	 * @param type 真实资源类型(字符串)，如 “drawable”
	 * @return 资源id
	 */
	public static Object getResourceId( Context context, String name, String type) 
	{
		Class<?> cls;		
		// The R class is looked up in the package the context reports; if it lives elsewhere,
		// Class.forName throws and null is returned.
		final String className = context.getPackageName() + ".R";
		
		try
		{
			cls = Class.forName(className);
			// getClasses lists the public nested classes such as R.id or R.styleable; the one
			// whose simple name equals type is searched.
			Class<?>[]childClass =  cls.getClasses();
			for(Class<?> clazz : childClass)
			{
				final String simple = clazz.getSimpleName();
				if (simple.equals(type))
				{
					for(Field field : clazz.getFields())
					{
						final String fieldName = field.getName();
						
						if(fieldName.equals(name))
						{
							// Static fields need no instance, so null is passed; the value comes
							// back boxed, as Integer or int[].
							return field.get(null);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any reflection failure is logged and falls through to return null.
			MLog.e(MRes.class.getSimpleName(), String.format("getResourceId(). name: %s, type: %s, errmsg: %s", name, type, e.getMessage()));
		}

		return null;
	}
	
	public static String getString( Context context, String name) 
	{
		final int v = MRes.string(context, name);
		return v == 0 ? null : context.getResources().getString(v);
	}
	
	public static String[] getStringArray( Context context, String name) 
	{
		final int v = MRes.array(context, name);
		return v == 0 ? null : context.getResources().getStringArray(v);
	}
	
	public static int getColor( Context context, String name) 
	{
		final int v = MRes.color(context, name);		
		return ( v == 0 ? 0 : context.getResources().getColor(v) );
	}
	
	public static int getColor( Context context, int id) 
	{
		return (id == 0 ? 0 : context.getResources().getColor(id));
	}
	
	public static float getDimension( Context context, String name) 
	{
		final int v = MRes.dimen(context, name);		
		return ( v == 0 ? 0F : context.getResources().getDimension(v) );
	}
	
	public static float getDimension( Context context, int id) 
	{
		return (id == 0 ? 0F : context.getResources().getDimension(id));
	}	
	
	public static Drawable getDrawable( Context context, String name) 
	{
		final int v = MRes.drawable(context, name);
		return ( v == 0 ? null : context.getResources().getDrawable(v) );
	}
	
	public static Drawable getDrawable( Context context, int id) 
	{
		return (id == 0 ? null : context.getResources().getDrawable(id));
	}	
	
	/**
	 * 根据名称获取资源ID
	 * @param context
	 * @param className 可取值为string,drawable,id 等
	 * @param name
	 * @return
	 */
	public static int getIdByName(Context context, String className, String name)
	{
		// Returns 0 when name, type or package does not match; name must be the bare entry name,
		// e.g. icon with className drawable.
		final int v = context.getResources().getIdentifier(name, className, context.getPackageName());
		
		if (v == 0) 
		{
			MLog.e(MRes.class.getSimpleName(), String.format("getIdByName() Unable to find. className: %s, name: %s", className, name));
		}
		
		return v;
	}
	
	/**
	 * 获得资源ID数组，如 R.styleable.xxxx
	 * @param context
	 * @param className
	 * @param name
	 */
	public static int[] getIdsByName(Context context, String className, String name)
	{
        String packageName = context.getPackageName();
        
        Class<?> r;
        int[] ids = null;
		try
		{
			r = Class.forName(packageName + ".R");
			
            Class<?>[] classes = r.getClasses();
            Class<?> desireClass = null;
            
            for (int i = 0; i < classes.length; ++i)
            {
                // Nested class binary names look like pkg.R$layout, so the part after $ is the
                // type name; the first match ends the loop.
                if (classes[i].getName().split("\\$")[1].equals(className))
                {
                    desireClass = classes[i];
                    break;
                }
            }

            // getField throws NoSuchFieldException for an unknown name, caught below; only
            // array-valued fields are returned, so an int field leaves ids null.
            if (desireClass != null && desireClass.getField(name).get(desireClass) != null && desireClass.getField(name).get(desireClass).getClass().isArray())
            {
            	ids = (int[]) desireClass.getField(name).get(desireClass);
            }
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
        
        // Null when the class, the field or the array check fails.
        return ids;
    }	
	
}
