// Stand-in for the DataWeave engine's parser. It reads the part of the language that the library's
// scripts use: input names; module members a::b::C::m, the public static field or method m of the
// Java class a.b.C; the selectors .name ."name" [expr] .^name .^ and a postfix ? for existence;
// calls; string and array literals; default, as Binary, <~, --, if (c) a else b, and
// update { case .k -> e } with .k! to add a missing field; the builtins sizeOf, write and read.
// It also reads the type expressions of inferTypeOf.
package org.mule.weave.v2.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.weave.v2.api.tooling.location.Location;
import org.mule.weave.v2.api.tooling.ts.AnyType;
import org.mule.weave.v2.api.tooling.ts.ArrayType;
import org.mule.weave.v2.api.tooling.ts.BooleanType;
import org.mule.weave.v2.api.tooling.ts.DWType;
import org.mule.weave.v2.api.tooling.ts.IntersectionType;
import org.mule.weave.v2.api.tooling.ts.KeyType;
import org.mule.weave.v2.api.tooling.ts.KeyValuePairType;
import org.mule.weave.v2.api.tooling.ts.NullType;
import org.mule.weave.v2.api.tooling.ts.NumberType;
import org.mule.weave.v2.api.tooling.ts.ObjectType;
import org.mule.weave.v2.api.tooling.ts.StringType;

final class Parser {

  /**
   * A compiled expression, evaluated on the script's inputs.
   */
  interface Expr {

    Object eval(Map<String, Object> inputs);
  }

  /**
   * Only sizeOf, write and read resolve as builtins here, each with a fixed number of arguments,
   * while the real engine makes every dw::Core function available in a script without an import.
   */
  private static final Map<String, DataWeaveFunction> BUILTINS = Map.of(
      "sizeOf", args -> Values.sizeOf(args[0]),
      "write", args -> Values.write(args[0], (String) Values.unwrap(args[1])),
      "read", args -> Values.read(args[0], (String) Values.unwrap(args[1])));

  /**
   * Only these five names and Array<...> resolve as type names, while the real engine also knows
   * types such as Object, Date and Binary; here these fail with an IllegalArgumentException, so
   * inferTypeOf gives None for them.
   */
  private static final Map<String, Function<Location, DWType>> SIMPLE_TYPES = Map.of(
      "String", StringType::new, "Number", NumberType::new, "Boolean", BooleanType::new,
      "Null", NullType::new, "Any", AnyType::new);

  private final String text;
  private final List<String> inputNames;
  private int pos;

  Parser(String text, List<String> inputNames) {
    this.text = text;
    this.inputNames = inputNames;
  }

  Expr script() {
    Expr expr = expr();
    end();
    return expr;
  }

  DWType typeScript() {
    DWType type = type();
    end();
    return type;
  }

  private Expr expr() {
    if (word("if")) {
      expect("(");
      Expr condition = expr();
      expect(")");
      Expr then = expr();
      if (!word("else")) {
        throw error("Expected 'else'");
      }
      Expr otherwise = expr();
      return in -> Boolean.TRUE.equals(Values.unwrap(condition.eval(in))) ? then.eval(in) : otherwise.eval(in);
    }
    Expr left = postfix();
    while (true) {
      Expr target = left;
      if (word("default")) {
        left = binary(target, (value, fallback) -> value != null ? value : fallback);
      } else if (symbol("<~")) {
        left = binary(target, Values::withMetadata);
      } else if (symbol("--")) {
        left = binary(target, Values::minus);
      } else if (word("as")) {
        String type = ident();
        left = in -> Values.as(target.eval(in), type);
      } else if (word("update")) {
        left = update(target);
      } else {
        return left;
      }
    }
  }

  private Expr binary(Expr left, BinaryOperator<Object> operator) {
    Expr right = postfix();
    return in -> operator.apply(left.eval(in), right.eval(in));
  }

  private Expr update(Expr target) {
    expect("{");
    List<BiConsumer<Map<Object, Object>, Map<String, Object>>> cases = new ArrayList<>();
    while (word("case")) {
      expect(".");
      String key = key();
      boolean addMissing = symbol("!");
      expect("->");
      Expr value = expr();
      cases.add((object, in) -> {
        if (addMissing || object.containsKey(key)) {
          object.put(key, value.eval(in));
        }
      });
    }
    expect("}");
    return in -> {
      Map<Object, Object> object = new LinkedHashMap<>((Map<?, ?>) Values.unwrap(target.eval(in)));
      cases.forEach(updateCase -> updateCase.accept(object, in));
      return object;
    };
  }

  private Expr postfix() {
    Expr expr = primary();
    while (true) {
      Expr target = expr;
      if (symbol(".^")) {
        String name = pos < text.length() && Character.isJavaIdentifierStart(text.charAt(pos)) ? ident() : null;
        expr = in -> name == null ? Values.metadata(target.eval(in)) : Values.metadata(target.eval(in)).get(name);
      } else if (symbol(".")) {
        String key = key();
        expr = in -> Values.select(target.eval(in), key);
      } else if (symbol("[")) {
        Expr index = expr();
        expect("]");
        expr = in -> Values.select(target.eval(in), Values.unwrap(index.eval(in)));
      } else if (symbol("(")) {
        List<Expr> args = list(")", this::expr);
        expr = in -> Values.call(target.eval(in), evalAll(args, in).toArray());
      } else if (symbol("?")) {
        expr = in -> target.eval(in) != null;
      } else {
        return expr;
      }
    }
  }

  private Expr primary() {
    if (symbol("(")) {
      Expr expr = expr();
      expect(")");
      return expr;
    } else if (symbol("[")) {
      List<Expr> items = list("]", this::expr);
      return in -> evalAll(items, in);
    } else if (quoted()) {
      String string = string();
      return in -> string;
    }
    String name = ident();
    if (text.startsWith("::", pos)) {
      StringBuilder module = new StringBuilder(name);
      String member = null;
      while (symbol("::")) {
        if (member != null) {
          module.append('.').append(member);
        }
        member = ident();
      }
      // A module path a::b::C::m is looked up as the static member m of the Java class a.b.C,
      // while the real engine resolves a::b::C to a DataWeave module and m to a function or
      // variable declared in it.
      Object value = Values.member(module.toString(), member);
      return in -> value;
    } else if (inputNames.contains(name)) {
      return in -> in.get(name);
    } else if (BUILTINS.containsKey(name)) {
      DataWeaveFunction builtin = BUILTINS.get(name);
      return in -> builtin;
    }
    throw error("Unable to resolve reference of '" + name + "'");
  }

  private static List<Object> evalAll(List<Expr> exprs, Map<String, Object> in) {
    return exprs.stream().map(expr -> expr.eval(in)).collect(Collectors.toList());
  }

  /**
   * Items separated by commas, up to the closing symbol.
   */
  private <T> List<T> list(String close, Supplier<T> item) {
    List<T> items = new ArrayList<>();
    while (!symbol(close)) {
      if (!items.isEmpty()) {
        expect(",");
      }
      items.add(item.get());
    }
    return items;
  }

  private DWType type() {
    skip();
    int start = pos;
    DWType first = simpleType();
    if (!symbol("&")) {
      return first;
    }
    List<DWType> of = new ArrayList<>(List.of(first));
    do {
      of.add(simpleType());
    } while (symbol("&"));
    return new IntersectionType(of, location(start));
  }

  private DWType simpleType() {
    skip();
    int start = pos;
    if (symbol("{")) {
      return new ObjectType(list("}", this::property), location(start));
    }
    String name = ident();
    if (name.equals("Array")) {
      expect("<");
      DWType of = type();
      expect(">");
      return new ArrayType(of, location(start));
    } else if (!SIMPLE_TYPES.containsKey(name)) {
      throw error("Unknown type '" + name + "'");
    }
    return SIMPLE_TYPES.get(name).apply(location(start));
  }

  private KeyValuePairType property() {
    skip();
    int keyStart = pos;
    KeyType key = new KeyType(key(), location(keyStart));
    boolean optional = symbol("?");
    expect(":");
    return new KeyValuePairType(key, type(), optional);
  }

  private Location location(int start) {
    return new Location(start, pos);
  }

  private void skip() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
  }

  private void end() {
    skip();
    if (pos < text.length()) {
      throw error("Unexpected '" + text.charAt(pos) + "'");
    }
  }

  private boolean symbol(String symbol) {
    skip();
    if (text.startsWith(symbol, pos)) {
      pos += symbol.length();
      return true;
    }
    return false;
  }

  private void expect(String symbol) {
    if (!symbol(symbol)) {
      throw error("Expected '" + symbol + "'");
    }
  }

  private boolean word(String word) {
    skip();
    int end = pos + word.length();
    if (text.startsWith(word, pos) && (end == text.length() || !Character.isJavaIdentifierPart(text.charAt(end)))) {
      pos = end;
      return true;
    }
    return false;
  }

  private String ident() {
    skip();
    int start = pos;
    while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) {
      pos++;
    }
    if (start == pos) {
      throw error("Expected a name");
    }
    return text.substring(start, pos);
  }

  private boolean quoted() {
    skip();
    return pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'');
  }

  private String string() {
    // A string ends at the next matching quote, with no escape sequences and no $(...)
    // interpolation, though the DataWeave language supports both.
    int end = text.indexOf(text.charAt(pos), pos + 1);
    if (end < 0) {
      throw error("Unterminated string");
    }
    String string = text.substring(pos + 1, end);
    pos = end + 1;
    return string;
  }

  private String key() {
    return quoted() ? string() : ident();
  }

  private IllegalArgumentException error(String message) {
    return new IllegalArgumentException(message + " at offset " + pos + " of: " + text);
  }
}
