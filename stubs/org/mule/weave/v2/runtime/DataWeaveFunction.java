// Stand-in for a DataWeave function value of any arity; a Java connector writes one as a lambda.
package org.mule.weave.v2.runtime;

@FunctionalInterface
public interface DataWeaveFunction {

  Object call(Object... args);
}
