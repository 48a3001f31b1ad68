/*
 * Board piece drawn from three Actor layers: a main panel whose image bank comes from
 * blockColors[type], a side panel on bank 9 and a special panel on bank 10. mode picks the
 * animation state of the main and side panels. A non-zero subtype overrides the side state with 4
 * + subtype. Mode 5 switches drawing, ticking and end detection to the special panel alone. paint
 * subtracts the canvas scroll to turn board coordinates into screen coordinates and draws nothing
 * for type 0. copy rebuilds fresh actors, then reapplies subtype, position, type and mode.
 */
import javax.microedition.lcdui.Graphics;

public final class ToolSlot
{

  public static final int[] indexTable = { 0, 1, 2, 3, 4 };
  public int type;
  public int subtype;
  public int mode;
  public int row;
  public int col;
  public int rotation;
  public Actor mainPanel;
  public Actor sidePanel;
  public Actor specialPanel;

  public ToolSlot()
  {
    // Starts on the bank for type 0; setType later loads the bank for the real type.
    mainPanel = (new Actor()).setUp(0, GameCanvas.blockColors[0], 0, 0);
    sidePanel = (new Actor()).setUp(0, 9, 0, 0);
    specialPanel = (new Actor()).setUp(0, 10, 0, 0);
  }

  public final ToolSlot copy()
  {
    ToolSlot copy = new ToolSlot();
    copy.mainPanel = (new Actor()).setUp(0, GameCanvas.blockColors[type], 0, 0);
    copy.sidePanel = (new Actor()).setUp(0, 9, 0, 0);
    copy.specialPanel = (new Actor()).setUp(0, 10, 0, 0);
    // setMode runs last, after setType has loaded the copied type's frames, and it reapplies the
    // side state from subtype.
    copy.setSubtype(subtype);
    copy.row = row;
    copy.col = col;
    copy.rotation = rotation;
    copy.setType(type);
    copy.setMode(mode);
    return copy;
  }

  public final void setType(int type)
  {
    this.type = type;
    // type indexes blockColors to choose the bank whose definition and frames the main panel
    // loads.
    int bank = GameCanvas.blockColors[type];
    mainPanel.spriteDef = GameCanvas.loadImageBank(bank);
    mainPanel.loadFrames(bank);
  }

  public final void setSubtype(int subtype)
  {
    this.subtype = subtype;
    if(subtype != 0)
    {
      // For example, subtype 2 selects side state 6, whatever the mode.
      sidePanel.setState(4 + subtype, true);
      return;
    } else
    {
      sidePanel.setState(mode, true);
      return;
    }
  }

  public final void setMode(int mode)
  {
    this.mode = mode;
    // Mode 5 restarts the special panel at state 0 and leaves the main and side states as they
    // were.
    if(mode == 5)
    {
      specialPanel.setStateQuiet(0);
      return;
    }
    mainPanel.setState(mode, true);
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

  public final boolean stateEnded()
  {
    if(mode == 5)
      return specialPanel.stateEnded;
    else
      return mainPanel.stateEnded;
  }

  public final void tick()
  {
    mainPanel.refresh();
    sidePanel.refresh();
    // The special panel advances only while mode is 5.
    if(mode == 5)
      specialPanel.refresh();
  }

  public final void paint(Graphics g, int sx, int sy)
  {
    int x = sx - GameCanvas.getCanvas().scrollX;
    int y = sy - GameCanvas.getCanvas().scrollY;
    // Type 0 is never drawn.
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
