package com.garletia.connectivity.linkweave.api.model.operation;

import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * The result of running a component: a value on success, an error on failure.
 *
 * @param <T> the type of the value
 */
public class OperationResult<T> {

  private final @Nullable T value;
  private final @Nullable ResultError error;

  private OperationResult(@Nullable T value, @Nullable ResultError error) {
    this.value = value;
    this.error = error;
  }

  public static <T> OperationResult<T> success(T value) {
    return new OperationResult<>(value, null);
  }

  public static <T> OperationResult<T> failure(ResultError error) {
    return new OperationResult<>(null, error);
  }

  public boolean isSuccess() {
    return error == null;
  }

  /**
   * @return the value, empty on failure.
   */
  public Optional<T> getValue() {
    return Optional.ofNullable(value);
  }

  /**
   * @return the error, empty on success.
   */
  public Optional<ResultError> getError() {
    return Optional.ofNullable(error);
  }

  /**
   * Maps the value of a success; a failure passes through with its error.
   */
  public <R> OperationResult<R> map(Function<? super T, ? extends R> mapper) {
    return error == null ? success(mapper.apply(value)) : failure(error);
  }
}
