/*
 * Wraps a load result as a state code together with either data or an error message: 0 is success,
 * 1 is loading and 2 is error. Instances come only from the companion factories, so data is passed
 * only by success and error text only by error.
 */
package yo.host.ui.landscape.repository;

public final class Resource<D> {
    public static final Companion companion = new Companion();

    private int state;
    private D data;
    private String error;

    private Resource(int state, D data, String error) {
        this.state = state;
        this.data = data;
        this.error = error;
    }

    public final D getData() {
        return this.data;
    }

    public final int getState() {
        return this.state;
    }

    public final boolean isError() {
        return this.state == 2;
    }

    public final boolean isSuccess() {
        return this.state == 0;
    }

    public final boolean isLoading() {
        return this.state == 1;
    }

    @Override
    public String toString() {
        // Prints the state code and both fields, either of which may be null.
        return super.toString() + ": state=" + getState() + ", error=" + this.error + ", data=" + this.data;
    }

    public static final class Companion {
        private Companion() {
        }

        public final <D> Resource<D> loading() {
            return new Resource<>(1, null, null);
        }

        public final <D> Resource<D> error(String error) {
            return new Resource<>(2, null, error);
        }

        public final <D> Resource<D> success(D data) {
            return new Resource<>(0, data, null);
        }
    }
}
