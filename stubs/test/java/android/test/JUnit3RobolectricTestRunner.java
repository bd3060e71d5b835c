package android.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.junit.runners.model.TestClass;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.SandboxTestRunner;

/**
 * Part of the android.test stand-in: runs the public no-argument test* methods of a JUnit 3
 * TestCase under Robolectric, each through setName and runBare (so setUp and tearDown run).
 * Reflection is used because the test class and its TestCase come from the sandbox's loader.
 */
public class JUnit3RobolectricTestRunner extends RobolectricTestRunner {
    public JUnit3RobolectricTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected List<FrameworkMethod> computeTestMethods() {
        return testMethods(getTestClass());
    }

    @Override
    protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass)
            throws InitializationError {
        return new HelperTestRunner(bootstrappedTestClass) {
            @Override
            protected List<FrameworkMethod> computeTestMethods() {
                return testMethods(getTestClass());
            }

            @Override
            protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
                return new Statement() {
                    @Override
                    public void evaluate() throws Throwable {
                        try {
                            test.getClass().getMethod("setName", String.class).invoke(test, method.getName());
                            test.getClass().getMethod("runBare").invoke(test);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                };
            }
        };
    }

    private static List<FrameworkMethod> testMethods(TestClass testClass) {
        List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
        for (Method method : testClass.getJavaClass().getMethods()) {
            // Unlike JUnit 3's TestSuite, which also requires a void return type, this runs any
            // public method named test-something with no parameters, inherited ones included,
            // since getMethods returns public superclass methods too.
            if (method.getName().startsWith("test") && method.getParameterCount() == 0) {
                methods.add(new FrameworkMethod(method));
            }
        }
        return methods;
    }
}
