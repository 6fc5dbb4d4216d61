// Stand-in for the DataWeave engine's compiled script.
package org.mule.weave.v2.runtime;

import org.mule.weave.v2.model.ServiceManager;

public class DataWeaveScript {

  private final Parser.Expr expr;

  DataWeaveScript(Parser.Expr expr) {
    this.expr = expr;
  }

  /**
   * The serviceManager argument is ignored here, while the engine uses it to supply runtime
   * services.
   */
  public ExecuteResult exec(ScriptingBindings bindings, ServiceManager serviceManager) {
    return new ExecuteResult(expr.eval(bindings.values));
  }

  public DataWeaveResult write(ScriptingBindings bindings, ServiceManager serviceManager, String mimeType) {
    return new DataWeaveResult(Values.write(expr.eval(bindings.values), mimeType));
  }
}
