import javax.microedition.lcdui.Graphics;

public final class ToolSlot
{

  public static final int[] indexTable = { 0, 1, 2, 3, 4 };
  public int type;
  public int subtype;
  public int mode;
  public int state;
  public int frame;
  public int counter;
  public Actor mainPanel;
  public Actor sidePanel;
  public Actor specialPanel;

  public ToolSlot()
  {
    mainPanel = (new Actor()).setUp(0, GameCanvas.blockColors[0], 0, 0);
    sidePanel = (new Actor()).setUp(0, 9, 0, 0);
    specialPanel = (new Actor()).setUp(0, 10, 0, 0);
  }

  /**
   * The copy gets new Actor panels and shares none with the original.
   */
  public final ToolSlot copy()
  {
    ToolSlot slot1 = new ToolSlot();
    slot1.mainPanel = (new Actor()).setUp(0, GameCanvas.blockColors[type], 0, 0);
    slot1.sidePanel = (new Actor()).setUp(0, 9, 0, 0);
    slot1.specialPanel = (new Actor()).setUp(0, 10, 0, 0);
    slot1.setSubtype(subtype);
    slot1.state = state;
    slot1.frame = frame;
    slot1.counter = counter;
    slot1.setType(type);
    slot1.setMode(mode);
    return slot1;
  }

  public final void setType(int i)
  {
    type = i;
    int j = GameCanvas.blockColors[i];
    mainPanel.spriteDef = GameCanvas.loadImageBank(j);
    mainPanel.loadFrames(j);
  }

  public final void setSubtype(int i)
  {
    subtype = i;
    if(subtype != 0)
    {
      sidePanel.setState(4 + subtype, true);
      return;
    } else
    {
      sidePanel.setState(mode, true);
      return;
    }
  }

  /**
   * Mode 5 shows only specialPanel. Other modes set mainPanel to the mode, and sidePanel to 4 +
   * subtype when subtype is nonzero, for example subtype 2 gives state 6.
   */
  public final void setMode(int i)
  {
    mode = i;
    if(i == 5)
    {
      specialPanel.setStateQuiet(0);
      return;
    }
    mainPanel.setState(i, true);
    if(subtype != 0)
    {
      sidePanel.setState(4 + subtype, true);
      return;
    } else
    {
      sidePanel.setState(i, true);
      return;
    }
  }

  /**
   * Reads the flag from whichever panel paint draws for the current mode.
   */
  public final boolean isSelected()
  {
    if(mode == 5)
      return specialPanel.needsRedraw;
    else
      return mainPanel.needsRedraw;
  }

  public final void tick()
  {
    mainPanel.refresh();
    sidePanel.refresh();
    // specialPanel is refreshed only in mode 5, the one mode that draws it.
    if(mode == 5)
      specialPanel.refresh();
  }

  public final void paint(Graphics g, int sx, int sy)
  {
    // Turns world coordinates into screen coordinates by subtracting the canvas scroll.
    int x = sx - GameCanvas.getCanvas().scrollX;
    int y = sy - GameCanvas.getCanvas().scrollY;
    // Type 0 draws nothing.
    if(type != 0)
    {
      if(mode == 5)
        specialPanel.drawAt(g, x, y);
      else
      {
        mainPanel.drawAt(g, x, y);
        sidePanel.drawAt(g, x, y);
        return;
      }
    }
  }
}
