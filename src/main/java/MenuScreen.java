/*
 * Shows an LCDUI form picked by the canvas's screenMode, mode 4 for the sound switch and mode 9
 * for naming a unit, and handles its commands. buildScreen must run before the form is shown, and
 * commands are acted on only while screenMode is still 4 or 9. handleCommand applies OK, tears the
 * form down, sets screenMode to 0 and returns the display to the full-screen canvas. getInstance
 * keeps one instance, and closeScreen clears it so the next call builds a fresh one.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class MenuScreen implements CommandListener
{

	public MenuScreen(GameCanvas gamecanvas)
	{
		soundChoice = null;
		canvas = gamecanvas;
	}

	public static MenuScreen getInstance(GameCanvas gamecanvas)
	{
		if(instance == null)
			instance = new MenuScreen(gamecanvas);
		return instance;
	}

	public void buildScreen()
	{
		// Only modes 4 and 9 assign form, so buildScreen relies on one of them having run before
		// the form gets its commands.
		backCommand = new Command("\u8FD4\u56DE", 1, 1);
		switch(canvas.screenMode)
		{
		default:
			break;

		case 4: // '\004'
			buildSettingsForm();
			break;

		case 9: // '\t'
			buildNameForm();
			break;
		}
		form.addCommand(backCommand);
		form.setCommandListener(this);
	}

	void buildNameForm()
	{
		form = new Form("\u8BF7\u8F93\u5165\u4F60\u7684\u6218\u58EB\u540D\u5B57");
		okCommand = new Command("\u786E\u5B9A", 1, 1);
		// Capacity 3 with constraint 0 accepts at most three characters of any kind.
		nameField = new TextField("\u540D\u5B57", "", 3, 0);
		form.append(nameField);
		form.addCommand(okCommand);
	}

	void buildSettingsForm()
	{
		form = new Form("\u6E38\u620F\u8BBE\u7F6E");
		okCommand = new Command("\u786E\u5B9A", 1, 1);
		soundChoice = new ChoiceGroup("\u58F0\u97F3\u5F00\u5173", 1);
		soundChoice.append("\u5F00", null);
		soundChoice.append("\u5173", null);
		// Preselects the choice matching the current setting: index 0 means music on, index 1 off.
		if(canvas.midlet.musicOn)
			soundChoice.setSelectedIndex(0, true);
		else
			soundChoice.setSelectedIndex(1, true);
		form.append(soundChoice);
		form.addCommand(okCommand);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		switch(canvas.screenMode)
		{
		default:
			break;

		case 4: // '\004'
		case 9: // '\t'
			handleCommand(command, displayable);
			break;
		}
	}

	void handleCommand(Command command, Displayable displayable)
	{
		// Selection 0 turns music on; the flag is mirrored into GameScreen.pending, and music is
		// started with -1 or stopped to match.
		if(command.equals(okCommand) && canvas.screenMode == 4)
		{
			canvas.midlet.musicOn = soundChoice.getSelectedIndex() == 0;
			GameScreen.pending = canvas.midlet.musicOn;
			if(GameScreen.pending)
				GameScreen.soundPlayer.playMusic(-1);
			else
				GameScreen.soundPlayer.stop();
		}
		if(command.equals(okCommand) && canvas.screenMode == 9)
		{
			// The name is trimmed, a blank entry leaves the unit unchanged, and the named unit is
			// always the last element of activeUnits.
			String s = nameField.getString().trim();
			if(!s.equals(""))
			{
				MonsterUnit monsterunit = (MonsterUnit)GameScreen.instance.activeUnits.elementAt(GameScreen.instance.activeUnits.size() - 1);
				monsterunit.displayName = s;
			}
		}
		// The back command also reaches here, so either command closes the form; closeScreen runs
		// before screenMode is reset because it switches on the mode.
		closeScreen();
		canvas.screenMode = 0;
		canvas.setFullScreenMode(true);
		canvas.midlet.display.setCurrent(canvas);
	}

	private void closeScreen()
	{
		switch(canvas.screenMode)
		{
		default:
			break;

		case 4: // '\004'
			clearSettingsFields();
			break;

		case 9: // '\t'
			clearNameFields();
			break;
		}
		form = null;
		instance = null;
		System.gc();
	}

	private void clearNameFields()
	{
		okCommand = null;
		nameField = null;
	}

	private void clearSettingsFields()
	{
		okCommand = null;
		soundChoice = null;
	}

	GameCanvas canvas;
	static MenuScreen instance = null;
	public Form form;
	Command backCommand;
	Command okCommand;
	ChoiceGroup soundChoice;
	TextField nameField;

}
