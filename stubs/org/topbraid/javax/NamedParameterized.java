/* Stand-in for the maker's org.topbraid.javax.NamedParameterized (library not available): a JUnit 4
 * runner like Parameterized; the @Parameters method gives the constructor arguments, the @TestName
 * method (same arguments) the display name of each case. Both may be inherited. */
package org.topbraid.javax;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.runner.Runner;
import org.junit.runners.Suite;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.TestClass;
import org.junit.runners.parameterized.BlockJUnit4ClassRunnerWithParameters;
import org.junit.runners.parameterized.TestWithParameters;

public class NamedParameterized extends Suite {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Parameters {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface TestName {
	}

	public NamedParameterized(Class<?> klass) throws Throwable {
		super(klass, createRunners(new TestClass(klass)));
	}

	@SuppressWarnings("unchecked")
	private static List<Runner> createRunners(TestClass testClass) throws Throwable {
		List<FrameworkMethod> parametersMethods = testClass.getAnnotatedMethods(Parameters.class);
		if (parametersMethods.isEmpty()) {
			throw new Exception("No @Parameters method in " + testClass.getName());
		}
		List<FrameworkMethod> testNameMethods = testClass.getAnnotatedMethods(TestName.class);
		Collection<Object[]> rows = (Collection<Object[]>) parametersMethods.get(0).invokeExplosively(null);
		List<Runner> runners = new ArrayList<Runner>();
		int i = 0;
		for (Object[] row : rows) {
			Object name = testNameMethods.isEmpty() ? Integer.valueOf(i) : testNameMethods.get(0).invokeExplosively(null, row);
			runners.add(new BlockJUnit4ClassRunnerWithParameters(
					new TestWithParameters("[" + name + "]", testClass, Arrays.asList(row))));
			i++;
		}
		return runners;
	}
}
