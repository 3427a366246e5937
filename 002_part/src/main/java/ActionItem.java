/**
 * Screen whose enter first switches group 0 to this screen's group, cast to Bank, then runs the
 * usual entry.
 */
public class ActionItem extends Screen {

    public ActionItem(byte b) {
        super(b);
        // Kind 17 screens use stage 3.
        if(17 == b) {
            this.stage = 3;
        }
    }

    @Override
    public void enter(){
        Engine.switchGroup(0, false, false, true, (Bank)this.group);
        super.enter();
    }

}
