/**
 * Widget linked through next; events -115 to -118 build, unlink and detach the chain.
 */
public class Widget extends Container {
    public Widget next;

    public Widget() {
    }

    @Override
    public final boolean handleEvent(Element source, int what, int extra) {
        switch(what) {
            case -115: {
                // A widget with a successor forwards -115 down the chain; the last one becomes the
                // game's tail and resets focus.
                if (this.next != null) {
                    Engine.attachNode(null, this);
                    Engine.dispatchEvent(source, what, extra, this.next);
                } else {
                    SudokuGame game = Engine.context.game;
                    Engine.dispatchEvent(game.tailWidget, -116, -1, this);
                    game.tailWidget = this;

                    game.focusIndex = 0;

                    Engine.popState(-3);
                }
                return true;
            }
            case -116:{
                // walk the chain from the given widget up to this one, unlinking each
                Widget widget = (Widget)source;
                // If this widget is not reachable from source through next, widget becomes null and the
                // cast fails on the next step.
                while (widget != this) {
                    Widget following = widget.next;
                    widget.next = null;
                    Engine.dispatchEvent(widget, -118, -1, following);
                    widget = following;
                }
                return true;
            }
            case -117:{
                Engine.detachActor(this);
                return true;
            }
            case -118:{
                Engine.attachNode(null, source);
                return true;
            }
            default:
                return false;
        }
    }
}
