public class ActionItem extends Screen {

    public ActionItem(byte b) {
        super(b);
        // Slot 17 actions use slot 3.
        if(17 == b) {
            this.slot = 3;
        }
    }

    @Override
    public void activate(){
        Engine.switchGroup(0, false, false, true, (Bank)this.group);
        super.activate();
    }

}
