package unnamed;

/**
 * Every call forwards to the one Canvas made in the constructor, so this class holds no display
 * state of its own.
 */
public class Display {

  private Canvas canvas;

  private static final byte MARGIN = 6;
  private static final byte SPACING = 8;
    
  public Display(int width, int height) {
    // The requested size is ignored; the canvas is always 176x220.
    canvas = new Canvas(176, 220);
  }

  public final void setTitle(String title) {
    canvas.setTitle(title);
  }

  public final void repaint() { 
    canvas.refresh();
  }
 
  public final boolean isActive() {
    return canvas.isShowing();
  }
   
  public final void addWidget(Widget widget) { 
    canvas.addWidget(widget);
  }


  public final void setItems(Object[] items){

      canvas.setItems(items);
  }

  /**
   * The key is passed on unchecked; any range rule is Canvas's.
   */
  public final byte getLevel(int dialogKey){
    return canvas.getLevel(dialogKey);

  }
    
  public final void loadData(byte[] data) {
    canvas.loadData(data);
  }


  public final boolean isReady(){
    return canvas.isReady();

  }

}
