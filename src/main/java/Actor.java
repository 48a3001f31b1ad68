/*
 * Runs one game entity: its position, status flags, sprite animation and a small script
 * interpreter that drives the scene. An actor is filled either from a level stream by load or from
 * arguments by setUp, and both set spriteDef before applyState, which needs it. Each tick, update
 * advances the animation through refresh, lets checkTriggers start or continue a script, runs
 * behaviour chosen by kind, and counts ticks. Scripts are arrays of short opcodes in
 * GameCanvas.scripts; executeOp runs one op, and nextOp chains straight on until an op waits, with
 * callStack holding return points. Much state is shared through GameCanvas statics such as
 * sprites, saveFlags, spriteRects and imageCounts.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class  Actor {
	
	/**
	 * Shared reference actor whose position is tested against trigger boxes and which the camera
	 * falls back to when a focus target is null.
	 */
	public static  Actor player;
	
	public boolean stateChanged;
	public int posX;
	public int posY;
	/**
	 * Ground line of the actor: hit boxes, camera Y and the rounded-rect mark in draw use startY,
	 * while posY can move away from it.
	 */
	public int startY;
	public SpriteDef spriteDef;

	/**
	 * Animation cursor handed to spriteDef: [0] is the frame from spriteDef.lookup, [1] the state,
	 * and [2] and [3] are zeroed on every state change.
	 */
	private int[] frameState = new int[4];
	
	public boolean stateEnded;
	private boolean loop;
	private boolean hidden;
	public boolean chasing;
	/**
	 * Divisor in the homing distance calculation; a larger value gives a smaller step count and
	 * faster movement.
	 */
	private byte speed;
	public short targetX;
	public short targetY;
	public ObjectList animator = new ObjectList();
	public int kind;
	public int flags;
	/**
	 * Index into GameCanvas.spriteRects (four shorts per slot) and the value matched against
	 * scriptOwners.
	 */
	public short slot;
	public short health;
	public short ticks; 
	private short[] params;
	public short[] baseRect = new short[4];
	public short[] spareRect = new short[4];
	/**
	 * Box relative to (posX, startY): [0],[1] are the low corner and [2],[3] the high corner, as
	 * computeHitBox adds them.
	 */
	public short[] hitOffset = new short[4]; 
	public short[] hitBox = new short[4];

	public short velX;
	public short velY;
	public short accelX;
	public short accelY;
    public  short[] frames;
    /**
     * Five bytes per animation: byte 0 is the state (negative means skip) and byte 4 is 1 when it
     * loops.
     */
    public byte[] animTable;
    public byte currentAnim;
	public int scriptId;
	public int scriptPc;
	public  boolean scriptRunning;
	public boolean scriptWaiting;
	/**
	 * Holds int[]{scriptId, return pc} frames pushed by the call opcode.
	 */
	public Stack callStack;
	/**
	 * Tick counter for the wait opcode; it is per actor, not per op.
	 */
	public short loopCounter;
	/**
	 * Set while the player stands in the hit box, so a trigger script starts once on entry.
	 */
	public boolean inTrigger;
	
	
	/**
	 * Flags 68 include bit 64, which makes update return, and draw skips on bit 64, so a bare
	 * actor stays inert until load or setUp replaces the flags.
	 */
	public  Actor()
	{
		loop=true;
		flags=68;
		currentAnim=  0;
		frames=  null;
		scriptId=-1;
		scriptPc=-1;
		scriptRunning=  false;
		scriptWaiting=  false;
		callStack=new Stack();
	}
	
	/**
	 * Copies the bank's image ids into frames. The shared imageCounts are raised only when frames
	 * was null, so with a three-id bank the first call adds three counts and a reload adds none.
	 */
	public final void loadFrames(int bank)
	{
		GameCanvas.loadImageBank(bank);
		SpriteDef imageBank=GameCanvas.imageBanks[bank];
		short[] oldFrames=frames;
		frames=new short[imageBank.imageIds.length];
		for (int i=0;i<imageBank.imageIds.length;i++)
		{
			if(oldFrames==null)
				GameCanvas.imageCounts[imageBank.imageIds[i]]++;
			frames[i]=(short)imageBank.imageIds[i];	
		}
	}

	/**
	 * Reads one actor record: a skipped short, kind, start state, flags int, a skipped byte, a
	 * param-count byte, position, four rect shorts and the params. Bit 0x100 registers the actor
	 * with spriteManager.
	 */
	public final void load(DataInputStream dis, short index)throws Exception
	{
		slot=index;
		dis.readShort();
		kind=dis.readUnsignedByte();
		spriteDef=GameCanvas.loadImageBank(kind);
		loadFrames(kind);
		int state=dis.readUnsignedByte();
	    flags=dis.readInt();
	    if((flags&0x100)!=0)
	    	GameCanvas.spriteManager.add(this);
	    dis.readByte();
	    
	    // The byte is halved, so a stored 6 gives three params.
	    int count=dis.readByte()>>1;
	    
	    posX=dis.readShort();
	    startY=dis.readShort();
	    posY=startY;
	    // The rect goes into the shared spriteRects at four shorts per slot and is then copied
	    // into hitOffset; index<<2 equals index*4.
	    GameCanvas.spriteRects[(index*4+0)]=dis.readShort();
	    GameCanvas.spriteRects[(index*4+1)]=dis.readShort();
	    GameCanvas.spriteRects[(index*4+2)]=dis.readShort();
	    GameCanvas.spriteRects[(index*4+3)]=dis.readShort();
		params=new short[count];
		for(int i=0;i<count;i++)
		{
	      params[i]=dis.readShort();
		}
		System.arraycopy(GameCanvas.spriteRects,index<<2,hitOffset,0,4);
		// Forced, so the state starts from its first frame even if frameState[1] already matches.
		applyState(state,true,true);
		// Sprites whose definition has bit 0x2 get a unit baseRect.
		if((spriteDef.flags&0x2)>0)
		{
         baseRect[0]=0;
         baseRect[1]=0;
         baseRect[2]=1;
         baseRect[3]=1;
		}

		currentAnim=0;
	}
	/**
	 * Builds an actor without a stream and returns this so calls can chain, as the panel opcode
	 * does with slot -1. All params and hitOffset entries are -1, so computeHitBox gives the
	 * single point (posX-1, startY-1).
	 */
	public final Actor setUp(int slotIndex, int bank, int state, int initialFlags)
	{
		slot=(short)slotIndex;
		kind=bank;
		spriteDef=GameCanvas.loadImageBank(kind);
		loadFrames(bank);
		params=new short[4];
        params[0]=-1;
        params[1]=-1;
        params[2]=-1;
        params[3]=-1;
        hitOffset=new short[4];
        hitOffset[0]=-1;
        hitOffset[1]=-1;
        hitOffset[2]=-1;
        hitOffset[3]=-1;
		flags=initialFlags;
		applyState(state,true,true);
	    if((spriteDef.flags&0x2)>0)
	    {
	       baseRect[0]=0;
	       baseRect[1]=0;
	       baseRect[2]=1;
	       baseRect[3]=1;
	    }
	    currentAnim=0;

		return this;
	}
    /**
     * Actors in a level slot [0, spriteTotal) keep their data and only get flags 20. Setting flags
     * directly skips the compaction that setFlag performs. Other actors are wiped back to a blank
     * state with flags 84.
     */
    public final void reset()
    {
	if(slot<GameCanvas.spriteTotal&&slot>=0)
	{
		flags=20;
		return;
	}

  	animTable=null;
  	currentAnim=0;

  	for(int i=0;i<hitOffset.length;i++)
  	{
  	  hitOffset[i]=0;
  	  hitBox[i]=0;
  	  baseRect[i]=0;
  	  spareRect[i]=0;
  	}
  	
  	slot=0;
  	health=0;
  	ticks=0;
  	kind=0;

  	accelX=0;
  	accelY=0;

  	flags=84;
  	params=null;
  	
  	stateEnded=false;
	clearState();
	spriteDef=null;
    frames=null;
  	loop=true;
	hidden=false;
	posX=0;
	startY=0;
	posY=0;
	velX=0;
	velY=0;
  }


	/**
	 * True when any bit of mask is set.
	 */
	public final boolean hasFlag(int mask)
	{
		if((flags&mask)!=0)
			return true;
		    return false;
	}
	public final void setFlag(int mask, boolean on)
	{
		if(on)
			flags|=mask;
		else
			flags&=~mask;
		  // Bits 0x10 and 0x40 are the ones that make draw and update skip the actor, so changing
		  // them compacts the sprite list.
		  if((mask & 0x10)!=0||(mask & 0x40)!=0)
		  {
			  GameCanvas.compactSpriteList();
		  }
	}
	
	/**
	 * Restarts animation 0, which does nothing while animTable is null, then clears bits 64, 16
	 * and 4 so the actor updates and draws again.
	 */
	private void resetState()
	{
    	startAnim((byte)0);
		setFlag(84, false);
	}
	
	
	/**
	 * A different non-negative stage marks the stage cleared; otherwise the slot is stored in
	 * saveSlot. Both paths then enter the same scene.
	 */
	private static void switchScene(short stage, short slot, int paramInt1, int paramInt2, boolean paramBoolean)
	{
		GameCanvas.clearKeyState();
		if((GameCanvas.stageIndex!=stage)&&(stage>=0))
		{
		   GameCanvas.stageClear=true;
		   GameCanvas.getCanvas().enterScene(10,7,null);
		}else
		{
	       GameCanvas.saveSlot=slot;
		   GameCanvas.getCanvas().enterScene(10,7,null);

		}
	}
	
	/**
	 * Entry anim starts at anim*5, so anim 2 reads bytes 10 and 14. setState forces loop to true,
	 * so the loop value must be written after it. Anims 11 to 14 always play once.
	 */
	private void playAnim(byte anim,boolean force)
	{
		
     if((anim<0)||(animTable==null))
    	 return;
    final byte state = animTable[anim * 5 + 0];
    if (state >= 0)
    {
      ticks = 0;
      setState(state, force);
      if ((anim >= 11) && (anim <= 14))
      {
    	  loop=false;
      }
      else
      {
       loop = animTable[anim * 5 + 4] == 1;
      }
      currentAnim = anim;
      animator.clear();
    }
  }
  private void startAnim(byte anim)
  {
    playAnim(anim, true);
  }
  public final void setState(int state, boolean force)
  {
    applyState(state, force, true);
  }
  
  public final void findScript()
  {
	  // scriptId becomes the index of the scriptOwners entry equal to slot and is left unchanged
	  // when none matches.
	  inTrigger=false;
	  for (int i = 0; i < GameCanvas.scriptOwners.length; i++) {
      if (GameCanvas.scriptOwners[i]==slot)
      {
    	scriptId =i; 
        break;
      }
    }
	  // scriptPc is reset even when no owner matched, so scriptId keeps its earlier value, which
	  // is -1 on a new actor.
	  scriptPc=0;
  }
  
  public final void clearFlags()
  {
    setFlag(92, false);
  }
  
  /**
   * Bit 64 stops everything. Bit 8 still lets the animation advance but skips scripts, behaviour
   * and the tick count.
   */
  public final void update()
  {
	if (GameCanvas.getCanvas().gameOver)
		return;
    if(hasFlag(64))
    	return;
    refresh();
    if (hasFlag(8))
      return;
    checkTriggers();
    switch(kind)
    {
    // State 0: random drift on tick 0, then homing on the sun from tick 6 at speed 16. Any other
    // state finishes after ten ticks.
    case 11:
    	 {
    	   if(getState()==0)
    	   {
    		 if(ticks==0)
    		 {
    			velX=(short)GameCanvas.randomRange(-4,4);
    			velY=(short)GameCanvas.randomRange(-4,4);
    			accelX=(short)GameCanvas.randomRange(-4,4);
    			accelY=(short)GameCanvas.randomRange(-4,4);
    			speed=16;
    		 }else if(ticks>5)
	        {
    			  stopMotion();
	          targetX=(short)GameCanvas.getCanvas().sun.posX;
	          targetY=(short)GameCanvas.getCanvas().sun.posY;
	          int dx=Math.abs(targetX-posX);
	          int dy=Math.abs(targetY-posY);
	          // s comes from the squared offsets divided by speed, and each velocity component is
	          // the offset divided by s. Once the integer quotient reaches 0 (dx=dy=2 gives 8/16=0
	          // at speed 16) the actor snaps onto the sun.
	          int s=MathUtil.sqrt(MathUtil.sumOf(MathUtil.square(dx),MathUtil.square(dy))/speed);
	          if(s>0)
	          {
                  velX=(short)((targetX-posX)/s);
                  velY=(short)((targetY-posY)/s);
              }else
              {
            	  posX=GameCanvas.getCanvas().sun.posX;
            	  startY=GameCanvas.getCanvas().sun.posY;
            	  posY=startY;
            	  setStateQuiet(1);
            	  stopMotion();
            	 
            	 ticks=0;  
            	 
            	 int i=0;
				 // Arrival feeds every active kind 12 actor one health point, which drives the
				 // kind 12 health thresholds.
				 while( i<GameCanvas.spriteCountActive )
	             {
            	      Actor ss;
					  if((ss=GameCanvas.sprites[i]).kind==12)
            				  ss.health++;
            		   i++;
		         }
              }
	        }
    	   }else
    	   {
    		   if(ticks>10)
    		   {
    			   setDone();
    		   }
    		   
    	   }
    	   // Motion is integrated in both states; after stopMotion the acceleration is zero, so
    	   // homing moves in straight steps.
    	   velX+=accelX;
		   posX+=velX;
		   velY+=accelY;
		   posY+=velY;
    	   	
    	 }
    	 break;
    // Acts only in game mode 1 with no stage clear pending. While chasing it moves to its target,
    // and on arrival it sets state 3, flags the stage clear, resets the level and starts a fade
    // from 0.
    case 12:
    	 {
    	   if(GameCanvas.getCanvas().gameMode==1)
    	   {
	        if(!GameCanvas.getCanvas().stageClearPending)
	        {
	           if(chasing)
	           {
	            stopMotion();
	            int dx=Math.abs(targetX-posX);
	            int dy=Math.abs(targetY-posY);
	            int s=MathUtil.sqrt(MathUtil.sumOf(MathUtil.square(dx),MathUtil.square(dy))/speed);
	            if(s>0)
	            {
                  velX=(short)((targetX-posX)/s);
                  velY=(short)((targetY-posY)/s);
                }else
                {
                  posX=targetX;
                  startY=targetY;
                  posY=startY;
                  setStateQuiet(3);
                  stopMotion();
                  ticks=0;
                  chasing=false;
                  GameCanvas.getCanvas().stageClearPending=true;
                  System.out.println("win");
                  GameCanvas.resetLevel();
                  GameCanvas.fadeActive=true;
                  GameCanvas.fadeLevel=0;
                }
               posX+=velX;
               posY+=velY;
               // Leaves the switch, so the health logic below is skipped while chasing.
               break;
	           }
             else if(health<GameCanvas.sunHealthMax[GameCanvas.stageIndex]/4)
	            setState(0,false);
	          else if(health<GameCanvas.sunHealthMax[GameCanvas.stageIndex]/2)
	            setState(1,false);
	          else if(health<GameCanvas.sunHealthMax[GameCanvas.stageIndex]-10)
	            setState(2,false);
	          else if(getState()!=3)
	            setState(3,false);
	          // Going over the maximum clamps health and sends the actor to (120,160) at speed 8.
	          // Otherwise health drops by one every 26 ticks, not below 0.
	          if(health>GameCanvas.sunHealthMax[GameCanvas.stageIndex])
	          {
	            System.out.println("sunMax");
	            health=(short)GameCanvas.sunHealthMax[GameCanvas.stageIndex];
	            targetX=120;
	            targetY=160;
	            chasing=true;
	            speed=8;
	          }
	          else if(ticks>0)
	          {
	            if(ticks%26==0)
	            {
	                    health--;
	                    if(health<0)
	                      	health=0;
	            }
	            
	          }
	        }
    	 }
	    break;
    	 }
    // Alternates between adding and subtracting shakeOffsets[0] on even and odd ticks. Ticks 0 to
    // 10 make six additions and five subtractions, so it ends one offset away from where it
    // started, then finishes on tick 11.
    case 16:
        {
           	if (ticks > 10)
   		    {
   			setDone();
   		    }
           	else
           	{
           	  if (ticks % 2 == 0)
           	  {
           		  posX=posX+(GameCanvas.shakeOffsets[0][0] ) ;
                  posY=posY+(GameCanvas.shakeOffsets[0][1] ) ;
              }
              else
              {
                posX=posX-(GameCanvas.shakeOffsets[0][0] ) ;
                posY=posY-(GameCanvas.shakeOffsets[0][1] ) ;
              }
           	}
        }	
       
    	 break;
    }
    

    // The short wraps to negative after 32767.
    ticks = (short)(ticks+1);
  }
  // scripts
  private void startScript(int id)
  {
	 if(id<0)
		 return;
	  scriptRunning=true;
	  scriptId=id;
	  scriptPc=0;
	  scriptWaiting=false;
  }
  
  /**
   * Advances one op without running it, leaving the next op to the next update. As in nextOp, the
   * last array entry is never executed: in a length-5 script ops 0 to 3 run and reaching 4 ends
   * the script.
   */
  public final void stepScript()
  { 
	scriptWaiting=false;
	scriptPc+=1;
    if (scriptPc >= GameCanvas.scripts[scriptId].length - 1)
 	  returnFromScript();
  }
  /**
   * Resumes the caller at its saved pc, which is the op after the call. With no caller, the script
   * stops, and scriptWaiting stays true until startScript clears it.
   */
  private  void returnFromScript()
  {
	if (!callStack.empty())
	{
	 int[] frame=(int[])callStack.pop();
	 startScript(frame[0]);
	 scriptPc=frame[1];
	}else
	{
	  scriptRunning=false;
	  scriptWaiting=true;
	}
	
  }	

  /**
   * Kind 0 actors restart their script whenever it is idle and bit 8 is clear. Other kinds start
   * it when the player's (posX, startY) enters the hit box, and inTrigger re-arms only after the
   * player leaves.
   */
  private void checkTriggers()
  {
	 if(!scriptRunning)
	   if(kind==0)
		  {
		    if((!hasFlag(8))&&(!scriptRunning))
			startScript(scriptId);
		  }
	   else if((inRect(player.posX,player.startY,computeHitBox()))&&(!inTrigger))
    	{
    	  inTrigger=true;
    	  startScript(scriptId);
     	}else if((inTrigger)&&(!inRect(player.posX,player.startY,computeHitBox())))
       	{
     	  inTrigger=false;
     	}
	   if(!scriptRunning)
		return;
	 // No ops run while a screen transition is active.
	 if(GameCanvas.getCanvas().transitioning)
		 return;
	 executeOp(GameCanvas.scripts[scriptId][scriptPc]);
  }
  
  
  /**
   * Ops that break fall through to nextOp and the next op runs at once; ops that return without
   * nextOp stay at the same pc and are retried next tick. Jumps set scriptPc before nextOp adds
   * one, so a jump to 7 runs op 8.
   */
  private void executeOp(short[] opcodes)
  {
	
	boolean resultSet = false;
	if(scriptWaiting)
	  return;
    switch(opcodes[0])
    {
      case -1:
       nextOp();
       return;
      case 0:
       //wait opcodes[1] ticks
     	if((loopCounter++)<opcodes[1])
    		return;
       else
    	    	loopCounter=0;
       break;
      case 1:
       //wait for key
        if(GameCanvas.isKeyPressed(1<<opcodes[1]))
          break;
        return;
      case 2:
       //set variable
       short index=opcodes[1];
       short value=opcodes[2];
       switch(opcodes[3])
       {
        case 0:
         //immediate operand
         GameCanvas.saveFlags[index]=
         calc(
         GameCanvas.saveFlags[index],
         value,
       opcodes[4]);
       break;
      case 1:
       //variable operand
       GameCanvas.saveFlags[index]=
      calc(
       GameCanvas.saveFlags[index],
       value,
       GameCanvas.saveFlags[opcodes[5]]);
       break;
       }
       nextOp();
      return;
      case 3:
       //compare imm/var, jump to last operand on failure
       index=opcodes[1];
       short operation=opcodes[2];
       switch(opcodes[3])
      {
      case 0:
       resultSet=compare(GameCanvas.saveFlags[index],operation,opcodes[4]);
       break;
      case 1:
       resultSet=compare(GameCanvas.saveFlags[index],operation,GameCanvas.saveFlags[opcodes[5]]);
       break;
      }
      // On failure the jump target is the op's last operand, plus one from nextOp as with other
      // jumps.
      if(resultSet)
          break;
	  scriptPc=opcodes[opcodes.length-1];
      break;
      case 4:
       //jump
       scriptPc=opcodes[1];
       break;
      case 5:
       nextOp();
      return;
      case 6:
       nextOp();
      return;
      case 7:
       scriptPc=opcodes[1];
       break;
      case 8:
       scriptPc=opcodes[1];
       break;
      case 9:
       //done
      returnFromScript();
      return;
      case 10:
      //call function
     	int functId=-1;
     	for (int i = 0; i < GameCanvas.scriptOwners.length; i++) {
          if (GameCanvas.scriptOwners[i]==opcodes[1])
          {
           functId =i; 
            break;
          }
        }
     	if(functId>=0)
     	{
     	  callStack.push(new int[]{scriptId,scriptPc+1});
     	  scriptId=functId;
     	}
     	if(scriptId>=0)
     	  startScript(scriptId);
    	  return;
      case 11:
      nextOp();
      
      return;
      case 13:
       //show msg box
       scriptWaiting=true;
	    
        GameCanvas.showMessage(GameCanvas.getCanvas() ,"提示","确认吗?",opcodes[1],0,false,this,null);
	    return;
      case 15:
       //show options menu
       scriptWaiting=true;
       ObjectList tempList=new ObjectList();
       
       // Options come from opcodes[1] up to the next-to-last entry, skipping -1, and opcodes[7] is
       // passed to the menu.
       for (int i=1;i<opcodes.length-1;i++)
       {
         if(opcodes[i]!=-1)
       	  tempList.add(GameCanvas.stringTable[opcodes[i]]); 
       }
       
       String[] strs=new String[tempList.size];
       tempList.copyTo(strs);
       GameCanvas.showMenuDialog(GameCanvas.getCanvas(),strs,opcodes[7],this);
       return;
      case 24:
       //show panel
    	 scriptWaiting=true;
	     Actor  pic=null;
	     if(opcodes[1]!=-1)
	    	pic=new Actor().setUp(-1,opcodes[1],0,0);
    	 ObjectList listStrs=new ObjectList();
    	 listStrs.add("");
	     for (int i=2;i<=11;i++)
         {
           if(opcodes[i]!=-1)
           listStrs.add(GameCanvas.stringTable[opcodes[i]]); 
         }
        
        String[] panelStrs=new String[listStrs.size];
        listStrs.copyTo(panelStrs);
        GameCanvas.showStoryDialog(GameCanvas.getCanvas(),panelStrs,pic,opcodes[14],opcodes[13]==1,this,null);
     
	   return;
     case 25:
      scriptWaiting=true;	
	  return;
     case 26:
       //kill dialog
    if(GameCanvas.getCanvas().topOverlay()!=null)
       GameCanvas.getCanvas().topOverlay().close();
       nextOp();
       return;
      case 32:
       //hide char and restart its anim
       Actor act=GameCanvas.sprites[opcodes[1]];
       // Bit 8 is not one of the bits that trigger compaction, so the list is not compacted here.
       act.setFlag(8,true);
       act.startAnim((byte)0);
      break;
      case 33:
       //show char
       act=GameCanvas.sprites[opcodes[1]];
       act.flags&=~8;
       break;
      case 34:
       //set char anim
       act=GameCanvas.sprites[opcodes[1]]; 
       act.applyState(opcodes[2],true,true);
       
       break;
     case 35:
       //set char pos
       act=GameCanvas.sprites[opcodes[1]]; 
       // Both posY and startY are set so the hit box and the ground line move too.
       act.posX=opcodes[2];
       act.posY=opcodes[3];
       act.startY=act.posY;
       break;
     case 36:
       //set char flag
       act=GameCanvas.sprites[opcodes[1]];
       act.setFlag(1<<opcodes[2],opcodes[3]==1);
       break;
     case 37:
       //create char
       act=GameCanvas.spawnSprite(opcodes[2],0,null);
       act.posX=opcodes[3];
       act.posY=opcodes[4];
       act.startY=act.posY;
       act.resetState();

       break;
     case 38:
       //read char flag into variable
       GameCanvas.saveFlags[opcodes[3]]=0;
       act=GameCanvas.sprites[opcodes[1]];

       if(act.hasFlag(1<<opcodes[2]))
    	   GameCanvas.saveFlags[opcodes[3]]=1;
       nextOp();
       return;
     case 39:
       //move char
       act=GameCanvas.sprites[opcodes[1]];
       act.targetX=(short)opcodes[4];
       act.targetY=(short)opcodes[5];
       act.chasing=true;
       act.speed=(byte)opcodes[3];
       act.health=0;
       if(opcodes[6]==1)
       {
        scriptWaiting=true;
        return;
       }
      nextOp();
      return;
     case 40:
       //reset sprite
       act=GameCanvas.sprites[opcodes[1]];
       act.resetState();
       act.setFlag(8,opcodes[2]==1);
       break;
     case 42:
       //play music
       GameCanvas.playSong(opcodes[1],opcodes[2]);

       break;
     case 43:
       //stop music
       GameCanvas.stopAllPlayers();
       break;
     case 44:
       //continue music
       GameCanvas.replayCurrentSong();
       break;
     case 45:
       //fade out screen
	     scriptWaiting=true;
       GameCanvas.setTransitionOut(this);
	     return;
     case 46:
    	//fade in screen
	    scriptWaiting=true;
    GameCanvas.setTransitionIn(this);
	    return;
     case 47:
       //load map
	       switchScene(opcodes[3],opcodes[4],opcodes[5],opcodes[6],opcodes[7]==1);
	       break;
     case 49:
       //set focus
       if(opcodes[2]==0)
       {
    	   GameCanvas.cameraSprite=GameCanvas.sprites[opcodes[1]];
    	   if(GameCanvas.cameraSprite==null)
    		  GameCanvas.cameraSprite=player;
    		   GameCanvas.getCanvas().setCameraX(GameCanvas.cameraSprite.posX,0,0,true);
    		   GameCanvas.getCanvas().setCameraY(GameCanvas.cameraSprite.startY,0,0,true);
    		   GameCanvas.getCanvas().tickCamera();
           
    	   
       }
     else
     {
    	 GameCanvas.cameraSprite=GameCanvas.sprites[opcodes[1]];
  	   if(GameCanvas.cameraSprite==null)
  		   GameCanvas.cameraSprite=player;
      	 GameCanvas.getCanvas().setCameraX(GameCanvas.cameraSprite.posX,0,0,false);
         GameCanvas.getCanvas().setCameraY(GameCanvas.cameraSprite.startY,0,0,false);
         GameCanvas.getCanvas().tickCamera();
       }
       break;
     case 62:
       //quake screen
       GameCanvas.getCanvas().startShake(opcodes[1],opcodes[2]);
       break;
    }
    
    nextOp();
  } 
  /**
   * Recurses into the next op so non-waiting ops run in one tick; stopping one short of the array
   * length ends the script.
   */
  private void  nextOp()
  {
	scriptWaiting=false;
	scriptPc+=1;
    if (scriptPc < GameCanvas.scripts[scriptId].length - 1)
      executeOp(GameCanvas.scripts[scriptId][scriptPc]);
    else
      returnFromScript();
    
  }  
  /**
   * Op codes 0 to 5 mean <, <=, >, >=, == and !=; any other code is false.
   */
  private static boolean compare(int paramInt1, int opcode, int paramInt2)
  {
    switch (opcode)
    {
    case 0:
      if (paramInt1 < paramInt2) return true;
      return false;
    case 1:
      if (paramInt1 <= paramInt2) return true;
      return false;
    case 2:
      if (paramInt1 > paramInt2) return true;
      return false;
    case 3:
      if (paramInt1 >= paramInt2) return true;
      return false; 
    case 4:
      if (paramInt1 == paramInt2) return true;
      return false;
    case 5:
      if (paramInt1 != paramInt2) return true;
      return false;
    }
    return false;
  }
  /**
   * Code 6 repeats addition, 7 is the absolute value of the operand and 11 its bitwise NOT.
   * Results above 32767 throw, but results below -32768 are truncated by the cast, so -40000
   * becomes 25536. Codes 4 and 5 throw ArithmeticException on a zero operand, and an unknown code
   * keeps the old value.
   */
  private  static short calc(int paramInt1, int operationCode, int paramInt2)
  { 
    int i=paramInt1;
    switch(operationCode)
    {
    case 0:
      i=paramInt2;
      break;
    case 1:
      i=paramInt1+paramInt2;
      break;
    case 2:
      i=paramInt1-paramInt2;
      break;
    case 3:
      i=paramInt1*paramInt2;
      break;
    case 4:
      i=paramInt1/paramInt2;
      break;
    case 5:
      i=paramInt1%paramInt2;
      break;
    case 6:
      i=paramInt1+paramInt2;
      break;
    case 7:
      i=Math.abs(paramInt2);
      break;
    case 8:
      i=paramInt1&paramInt2;
      break;
    case 9:
      i=paramInt1|paramInt2;
      break;
    case 10:
      i=paramInt1^paramInt2;
      break;
    case 11:
      i=paramInt2^0xFFFFFFFF;
      break;
    case 12:
      i=paramInt1<<paramInt2;
      break;
    case 13:
      i=paramInt1>>paramInt2;
    }
    if(i>32767)
      throw new NumberFormatException("script");
     return (short)i;
   
  }
  
	public final void draw(Graphics paramGraphics)
	{
	  if(hasFlag(80))
		  return;
      // Sprite definitions with bit 0x1 are never drawn here.
      if((spriteDef.flags&0x1)!=0)
         return;
      
      
      int screenX=posX-GameCanvas.getCanvas().scrollX;
	  int screenY=posY-GameCanvas.getCanvas().scrollY;
      // With definition bit 0x4, a 24×5 rounded rect centred on posX marks startY whenever the
      // actor is off its ground line.
      if((spriteDef.flags&0x4)!=0)
      {
      if(posY!=startY)
      {
        paramGraphics.setColor(0x48475A);
        paramGraphics.fillRoundRect(screenX-12,startY-GameCanvas.getCanvas().scrollY-5,24,5,8,8);
      }
     }
	  if(kind==16)
      {
	    // Kind 16 also shows its health as large digits 40 left and 20 above the sprite.
	    GameCanvas.drawBigDigits(paramGraphics,String.valueOf(health),screenX-40,screenY-20,0,0,0);	
      }	
    	
      spriteDef.draw(paramGraphics,frames,screenX,screenY,frameState[0],hasFlag(1),false);
    }
  
  
  private void stopMotion()
  {
    accelY=0;
    velY=0;
    accelX=0;
    velX=0;
  }
  
  private void setDone()
  {
    setFlag(68, true);
  }

  
 
  /**
   * Reuses the hitBox array, so the result is overwritten by the next call. Offsets (-8,-16,8,0)
   * at (100,50) give (92,34,108,50).
   */
  private short[] computeHitBox()
  {
       hitBox[0] =(short)(hitOffset[0] + posX);
       hitBox[1] =(short)(hitOffset[1] + startY);
       hitBox[2] =(short)(hitOffset[2] + posX);
       hitBox[3] =(short)(hitOffset[3] + startY);
    
    return hitBox;
  }

  private boolean inRect(int x, int y, short[] rect)
  {
    // Edges are inclusive, and a hidden actor never contains a point.
    if ((hidden) || (rect == null) || (x > rect[2]) || (y > rect[3]) || (x < rect[0]) || (y < rect[1]))return false;
    return true;
  }
  
  
	public final void applyState(int state, boolean force, boolean looping)
	{
		// An unforced call with the current state keeps the frame progress, so kind 12 can call
		// setState every tick without restarting. stateChanged makes the next refresh skip one
		// advance, so the first frame is shown for a full tick.
		force=force|(state != frameState[1]);
		if (force)
		{
			frameState[1] = state;
			frameState[3]=frameState[2]=0;
			frameState[0] = spriteDef.lookup(frameState[1], frameState[2]);
			stateEnded = false;
			loop = looping;
			stateChanged=true;
		}
	}
	public final void refresh()
	{
		if (stateChanged)
		{
			stateChanged=false;
			return;
		}
		// stateEnded reports the result of spriteDef.advance for the current cursor.
		stateEnded = spriteDef.advance(frameState, loop);
	}
  
  
   /**
    * Draws at the given screen point without scrolling, checking only bit 16.
    */
   public final void drawAt(Graphics paramGraphics, int x, int y)
   {

		if(hasFlag(16))
			return;
	    
		spriteDef.draw(paramGraphics, frames, x, y,frameState[0],hasFlag(1),false);
	}


	public final void drawAnimated(Graphics paramGraphics, int x, int y, int state, int align, boolean flipX, boolean flipY)
	{
		applyState(state, false, true);
		if(align!=0)
		{
			// Takes an unsigned byte from the definition for this state. The packed offset holds x
			// in the high 16 bits and y in the low 16, so 0x00080010 moves the sprite 8 left and
			// 16 up.
			int i = spriteDef.data[1 + state * 5]&0xFF;
			int j = GameCanvas.calcAlignOffset(align, 0,i,1 );
			x = x - ((j&0xffff0000) >> 16);
			y = y -(j&0x0000ffff);
		}
 		drawAt(paramGraphics, x, y);
	}
   
	public final int getState()
	{
		return frameState[1];
	}

  /**
   * Edges touching count as overlap: (0,0,10,10) and (10,0,5,5) return true.
   */
  public static boolean overlaps(int x, int y, int w, int h, int x2, int y2, int w2, int h2)
  {
    if ((y2 + h2 < y) || (y2 > y + h) || (x2 + w2 < x) || (x2 > x + w)) return false;
    return true;
  }


	private void clearState()
	{
		frameState[0] = 0;
		frameState[1] = 0;
		frameState[2] = 0;
		frameState[3] = 0;
		stateChanged = false;
	}
	/**
	 * Unforced and not looping, so a new state plays once and stateEnded reports its finish.
	 */
	public final void setStateQuiet(int state)
	{
		applyState(state, false,false);
	}


}
