/**
 * Widget linked through next; events -115 to -118 build, unlink and detach the chain.
 */
public class Widget extends Container {
    public Widget next;

    public Widget() {
    }

    @Override
    public final boolean handleEvent(Element see, int what, int extra) {
        switch(what) {
            case -115: {
                // A widget with a successor forwards -115 down the chain; the last one becomes the
                // game's tail and resets focus.
                if (this.next != null) {
                    Engine.attachNode(null, this);
                    Engine.dispatchEvent(see, what, extra, this.next);
                } else {
                    SudokuGame co = Engine.context.game;
                    Engine.dispatchEvent(co.tailWidget, -116, -1, this);
                    co.tailWidget = this;

                    co.focusIndex = 0;

                    Engine.popState(-3);
                }
                return true;
            }
            case -116:{
                // walk the chain from the given widget up to this one, unlinking each
                Widget w1 = (Widget)see;
                // If this widget is not reachable from see through next, w1 becomes null and the
                // cast fails on the next step.
                while (w1 != this) {
                    Widget w2 = w1.next;
                    w1.next = null;
                    Engine.dispatchEvent(w1, -118, -1, w2);
                    w1 = w2;
                }
                return true;
            }
            case -117:{
                Engine.detachActor(this);
                return true;
            }
            case -118:{
                Engine.attachNode(null, see);
                return true;
            }
            default:
                return false;
        }
    }
}
