/*
 * Exposes a page of results held in a DataWeave live value without copying it to Java first. Each
 * item read, size query and next-page query runs a small DataWeave script against the bound page,
 * with the index bound as i. Java serialization swaps the page for an EagerPage built from these
 * reads.
 */
package com.garletia.connectivity.linkweave.api.interpreter;

import com.garletia.connectivity.linkweave.api.model.EagerPage;
import com.garletia.connectivity.linkweave.api.model.Page;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.mule.weave.v2.core.exception.UserException;

public class LazyPage<T> implements Page<T> {

  private final DataWeaveLiveValue liveValue;

  public LazyPage(DataWeaveLiveValue liveValue) {
    this.liveValue = liveValue;
  }

  @Override
  public List<T> getItems() {
    return new AbstractList<T>() {
      @Nullable
      Integer size = null;

      @Override
      public T get(int index) {
        try (DataWeaveCall call = liveValue.call()) {
          call.bind("i", index);
          return LazyPage.this.getItem(call);
        }
      }

      @Override
      public int size() {
        // The size is fetched once for each list that getItems returns and then cached; a new list
        // fetches it again.
        if (size == null) {
          size = (Integer) Objects.requireNonNull(liveValue.run("sizeOf(result.items)"));
        }
        return size;
      }
    };
  }

  protected T getItem(DataWeaveCall call) {
    // Written out as application/java, so items come back as plain Java values, cast unchecked to
    // T; subclasses override this to keep live values instead.
    return (T) call.write("result.items[i]");
  }

  public Iterator<Content> getRawItems() {

    return new Iterator<>() {
      private int i = 0;

      @Override
      public boolean hasNext() {
        try (DataWeaveCall call = liveValue.call()) {
          call.bind("i", i);
          return Boolean.TRUE.equals(call.write("result.items[i]?"));
        }
      }

      @Override
      public Content next() {

        try (DataWeaveCall call = liveValue.call()) {
          call.bind("i", i++);
          // Only next advances i. The script attaches the page's metadata to the item with <~ and
          // fails with EOF past the end, which becomes NoSuchElementException. With serialize
          // true, raw() writes the item out, as JSON unless a mime type is set.
          return new Content(call.execute("if (result.items[i]?)\n" +
              "  result.items[i] <~ result.^\n" +
              "else\n" +
              "  dw::Runtime::fail(\"EOF\")\n"), true);
        } catch (UserException e) {
          if (e.getMessage().startsWith("EOF")) {
            throw new NoSuchElementException();
          }

          throw e;
        }
      }
    };
  }

  @Override
  public Optional<Serializable> getNextPage() {
    return Optional.ofNullable((Serializable) liveValue.run("result.nextPage"));
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(64).append("Page{items=").append(getItems());
    getNextPage().ifPresent(np -> sb.append(", nextPage=").append(np));
    return sb.append('}').toString();
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return this == o;
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public void close() {
    liveValue.close();
  }

  private Object writeReplace() throws ObjectStreamException {
    // Serializing reads every item and the next page through scripts, so the live value must still
    // be open.
    return new EagerPage<>(this.getItems(), this.getNextPage().orElse(null));
  }
}
