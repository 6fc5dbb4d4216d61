// Stand-in for the DataWeave engine: compiles the part of the language that the library's
// scripts use (see Parser) and infers types from type expressions.
package org.mule.weave.v2.runtime;

import java.util.List;

import org.mule.weave.v2.model.service.LoggingService;
import org.mule.weave.v2.ts.TypeType;

import scala.Option;

public class DataWeaveScriptingEngine {

  private final Option<LoggingService> loggingService;

  public DataWeaveScriptingEngine() {
    this.loggingService = Option.empty();
  }

  public DataWeaveScriptingEngine(LoggingService loggingService) {
    this.loggingService = Option.apply(loggingService);
  }

  /**
   * Fails here on a syntax error or a name that is neither an input, a builtin nor a module member.
   */
  public DataWeaveScript compile(String script, String[] inputNames) {
    return new DataWeaveScript(new Parser(script, List.of(inputNames)).script());
  }

  public Option<LoggingService> loggingService() {
    return loggingService;
  }

  /**
   * Some(TypeType) of a type expression, None when it can't be read.
   */
  public Option<Object> inferTypeOf(String typeExpression) {
    try {
      return Option.apply(new TypeType(new Parser(typeExpression, List.of()).typeScript()));
    } catch (IllegalArgumentException e) {
      return Option.empty();
    }
  }
}
