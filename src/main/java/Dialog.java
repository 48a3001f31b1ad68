/*
 * Base for overlay panels drawn over a GameCanvas. The constructor stores the box bounds and
 * prepares a shared menu Actor from image bank 3, whose per-state sprite data also gives the item
 * width and height used to place the two buttons. Subclasses draw through paintContent and can
 * override onOpen. close hands visibility back to the next overlay on the owner's stack, or gives
 * input back to the canvas.
 */
import javax.microedition.lcdui.Graphics;

public class Dialog
{

  public GameCanvas owner;
  public short x;
  public short y;
  public short width;
  public short height;
  public short index;
  public Actor menu;
  public boolean visible;

  public Dialog(GameCanvas owner, String title, int bx, int by, int bw, int bh)
  {
    visible = true;
    x = (short) bx;
    y = (short) by;
    width = (short) bw;
    height = (short) bh;
    this.owner = owner;
    initMenu();
  }

  private void initMenu()
  {
    // The bank is loaded before the Actor is set up on bank 3.
    GameCanvas.loadImageBank(3);
    if(menu == null)
    {
      menu = new Actor();
      menu.setUp(0, 3, 0, 0);
    }
  }

  public final int getItemWidth()
  {
    // Sprite data holds 5 entries per state, with width at offset 1, so state 2 reads index 11;
    // the 0xff mask keeps 0–255.
    return menu.spriteDef.data[1 + menu.getState() * 5] & 0xff;
  }

  public final int getItemHeight()
  {
    return menu.spriteDef.data[2 + menu.getState() * 5] & 0xff;
  }

  public final void drawOkRight(Graphics g)
  {
    // Places the label baseline one font height plus 4 pixels above the bottom of the item box.
    drawOkButton(g, (y + getItemHeight()) - GameCanvas.fontSize - 4);
  }

  public final void drawCancelRight(Graphics g)
  {
    drawCancelButton(g, (y + getItemHeight()) - GameCanvas.fontSize - 4);
  }

  public final void drawOkButton(Graphics g, int midY)
  {
    // Saves and restores the caller's colour, so drawing a button changes only its own text.
    int oldColor = g.getColor();
    g.setColor(0xffffff);
    GameCanvas.drawTextAt(g, "\u786E\u5B9A", x + 4, midY, 0);
    g.setColor(oldColor);
  }

  public final void drawCancelButton(Graphics g, int midY)
  {
    int oldColor = g.getColor();
    g.setColor(0xffffff);
    // Right-aligns the two-character label 3 pixels inside the item's right edge, using two wide
    // character spacings.
    GameCanvas.drawTextAt(g, "\u53D6\u6D88", (x + getItemWidth() - 3) - GameCanvas.charSpacingWide * 2, midY, 0);
    g.setColor(oldColor);
  }

  public final void paint(Graphics g)
  {
    if(visible)
      paintContent(g);
    // The clip is reset to the full 240x340 area even when hidden, so later drawing is not cut to
    // this box.
    g.setClip(0, 0, 240, 340);
  }

  public void paintContent(Graphics g)
  {
  }

  public void onOpen()
  {
  }

  public final void close()
  {
    owner.removeOverlay(this);
    // The new top of the overlay stack is shown again.
    if(owner.overlayCount > 0)
      owner.overlays[owner.overlayCount - 1].visible = true;
    else
      owner.inputEnabled = true;
    GameCanvas.clearKeyState();
  }
}
