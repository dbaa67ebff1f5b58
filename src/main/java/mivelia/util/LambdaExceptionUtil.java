package mivelia.util;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Lets lambdas that throw checked exceptions stand in for {@link Function} and {@link Consumer}.
 * The wrappers rethrow the checked exception unchanged, and the wrapping methods declare it so
 * that the caller's compiler still sees it.
 */
public final class LambdaExceptionUtil {

    @FunctionalInterface
    public interface Function_WithExceptions<T, R, E extends Exception> {
        R apply(T t) throws E;
    }

    @FunctionalInterface
    public interface Consumer_WithExceptions<T, E extends Exception> {
        void accept(T t) throws E;
    }

    private LambdaExceptionUtil() {}

    public static <T, R, E extends Exception> Function<T, R> rethrowFunction(Function_WithExceptions<T, R, E> function) throws E {
        return (t) -> {
            try {
                return function.apply(t);
            } catch (Exception x) {
                throw LambdaExceptionUtil.<RuntimeException>sneaky(x);
            }
        };
    }

    public static <T, E extends Exception> Consumer<T> rethrowConsumer(Consumer_WithExceptions<T, E> consumer) throws E {
        return (t) -> {
            try {
                consumer.accept(t);
            } catch (Exception x) {
                throw LambdaExceptionUtil.<RuntimeException>sneaky(x);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <X extends Exception> X sneaky(Exception x) throws X {
        throw (X) x;
    }
}
