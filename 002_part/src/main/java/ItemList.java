/*
 * Timeline that advances a list of child Rects: each tick's delta is scaled by speed, added to its
 * own time and passed with that time to every child; when dirty is set, null slots are compacted.
 */
import java.util.Vector;

public final class ItemList extends Rect {
    public int fraction;
    public boolean paused;
    public Vector items;
    public int speed = 65536;
    public boolean dirty;
    public int time;

    public ItemList() {
        this.fraction = 0;
        this.items = new Vector(0, 32);
    }

    @Override
    public final void update(int i, int j) {
        int stopped;
        if (this.paused || this.speed == 0) {
            stopped = 1;
        } else {
            stopped = 0;
        }
        if (stopped == 0) {
            boolean unitSpeed = this.speed == 65536;
            if (!unitSpeed) {
                // speed is 16.16 fixed point; keep the fractional part for the next tick
                int scaled = (int)((long)(j << 16) * (long)this.speed >> 16) + this.fraction;
                this.fraction = scaled - ((j = scaled >> 16) << 16);
            }
            this.time += j;
            int now = this.time;
            int size = this.items.size();
            int n = 0;
            while (n < this.items.size()) {
                Rect rect = (Rect)this.items.elementAt(n);
                if (rect != null) {
                    // Items added during this loop get delta 0 on this tick.
                    if (n >= size) {
                        j = 0;
                    }
                    rect.update(now, j);
                }
                ++n;
            }
        }
        if (this.dirty) {
            Vector list = this.items;
            // Each null slot takes the last element, so the order is not kept.
            while ((j = list.indexOf(null)) != -1) {
                list.setElementAt(list.elementAt(list.size() - 1), j);
                list.removeElementAt(list.size() - 1);
            }
            this.dirty = false;
        }
    }

}
