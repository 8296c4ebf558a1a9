/*
 * Accepts a loaded class only if it is assignable to Shape and is neither an interface nor
 * abstract, so Shape itself is rejected.
 */
package sample;

import java.lang.reflect.Modifier;

import ru.oblevo.rtti.basetypes.ClassFilter;

/**
 * Accepts the concrete classes that implement Shape.
 */
public class ShapeFilter implements ClassFilter {
    public boolean canUse(Class<?> clazz) {
        return Shape.class.isAssignableFrom(clazz) && !clazz.isInterface()
                && !Modifier.isAbstract(clazz.getModifiers());
    }
}
