/*
 * Stand-in for the device (see README): the card's java.lang on this machine's JVM.
 */
package device;

import java.io.File;
import java.io.IOException;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.implementation.FieldAccessor;
import net.bytebuddy.implementation.MethodCall;
import net.bytebuddy.pool.TypePool;

/**
 * Writes the patch of java.base that the card classes need on this JVM
 * (<code>--patch-module java.base=&lt;dir&gt;</code>): this JDK's own RuntimeException with the
 * card's <code>protected short reason</code>, getReason and setReason, and its
 * NullPointerException with the card's <code>(short reason)</code> constructor. Every member the
 * JDK has stays as it is.
 */
public final class JavaLangPatch {

    private JavaLangPatch() {
    }

    public static void main(String[] args) throws IOException, NoSuchMethodException {
        File dir = new File(args[0]);
        ClassFileLocator jdk = ClassFileLocator.ForClassLoader.ofBootLoader();
        DynamicType.Unloaded<?> runtimeException = new ByteBuddy()
            .redefine(RuntimeException.class)
            .defineField("reason", short.class, Visibility.PROTECTED)
            .defineMethod("getReason", short.class, Visibility.PUBLIC)
            .intercept(FieldAccessor.ofField("reason"))
            .defineMethod("setReason", void.class, Visibility.PUBLIC).withParameters(short.class)
            .intercept(FieldAccessor.ofField("reason"))
            .make();
        runtimeException.saveIn(dir);

        // NullPointerException is described against the patched RuntimeException, so that its
        // new constructor can set the inherited reason.
        ClassFileLocator patched = new ClassFileLocator.Compound(
            ClassFileLocator.Simple.of(runtimeException.getAllTypes()), jdk);
        new ByteBuddy()
            .redefine(TypePool.Default.of(patched).describe(NullPointerException.class.getName()).resolve(), patched)
            .defineConstructor(Visibility.PUBLIC).withParameters(short.class)
            .intercept(MethodCall.invoke(NullPointerException.class.getConstructor())
                .andThen(FieldAccessor.ofField("reason").setsArgumentAt(0)))
            .make()
            .saveIn(dir);
    }
}
