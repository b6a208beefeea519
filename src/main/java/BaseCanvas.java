/*
 * Abstract full-screen canvas base with no behaviour of its own.
 */
import com.nokia.mid.ui.FullCanvas;

abstract class BaseCanvas extends FullCanvas {

    public BaseCanvas() {
    }
}
