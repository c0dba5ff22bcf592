package app.callback;

/**
 * Result of an action. Implementers give onSuccess and, when they care, onFailure or onCancel;
 * callers that only report that the action finished call onComplete, which runs onSuccess.
 */
public interface ActionCallback {

    void onSuccess();

    default void onFailure() {
    }

    default void onCancel() {
    }

    default void onComplete() {
        onSuccess();
    }
}
