/*
 * Builds one input or notice form for the game, picked by a type code, and turns its commands back
 * into changes on the shared game object. The constructor reads the stored name, password and
 * auto-login flag and the last server result code to fill and label the fields. It then registers
 * itself as the command listener. commandAction copies the entered values into the game, saves
 * some of them to the record store, then calls the matching game step. The Back command only
 * closes the form through the game.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class GameAlertScreen extends Form implements CommandListener {

	private final BrickGameCanvas game;
	
	private Command backCommand;
	
	private TextField userField;
	private TextField passField;
	
	private ChoiceGroup autoLoginChoice;
	
	/**
	 * Chooses both the layout built in the constructor and the branch taken in commandAction: 1
	 * login, 2 registration, 5 nick entry, 6 new highscore, 7 logged-in notice; any other value
	 * gives an empty form with no commands.
	 */
	private int formType;
	
	public GameAlertScreen(BrickGameCanvas game, String title, int formType) {
		super(title);
		
		this.game = game;
        this.backCommand = new Command(Resources.getInstance().getText("SOFT2"), Command.BACK, 2);
		this.formType = formType;
		switch (this.formType) {
			case 1: // login form
				
				// Both fields are prefilled only when a user name exists; the password is taken
				// from the game even if only the name was set.
				if (game.userName != null) {
					this.userField = new TextField(Resources.getInstance().getText("USER"), game.userName, 30, TextField.ANY);
					this.passField = new TextField(Resources.getInstance().getText("PASS"), game.userPassword, 30, TextField.ANY);
				} else {
					this.userField = new TextField(Resources.getInstance().getText("USER"), null, 30, TextField.ANY);
					this.passField = new TextField(Resources.getInstance().getText("PASS"), null, 30, TextField.ANY);
				}
			
				// Result code 119 swaps the usual login prompt for an illegal-name message; code
				// 120 does the same on the registration form.
				if (BrickGameCanvas.resultCode == 119)
					this.append(Resources.getInstance().getText("ILLIGALUSERNAME"));
				else
					this.append(Resources.getInstance().getText("PLSLOG"));
				
				this.append(this.userField); this.append(this.passField);
				
				// Option to do 'autologin'
				this.autoLoginChoice = new ChoiceGroup(Resources.getInstance().getText("AUTOLOG"),
					Choice.EXCLUSIVE, new String[] {Resources.getInstance().getText("YES"), Resources.getInstance().getText("NO")}, null);
				// Index 0 is YES and index 1 is NO, matching the order of the choice strings
				// above.
				if (game.autoLogin) this.autoLoginChoice.setSelectedIndex(0, true);
				else this.autoLoginChoice.setSelectedIndex(1, true);
				this.append(this.autoLoginChoice);
				
				this.addCommand(new Command(Resources.getInstance().getText("OK"), Command.OK, 1));
				this.addCommand(this.backCommand);
	
				break;
			case 2: // registration form
				this.userField = new TextField(Resources.getInstance().getText("USER"), game.userName, 30, TextField.ANY);
				this.passField = new TextField(Resources.getInstance().getText("PASS"), game.userPassword, 30, TextField.ANY);
						
				if (BrickGameCanvas.resultCode == 120)
					this.append(Resources.getInstance().getText("ILLIGALPW"));
				else
					this.append(Resources.getInstance().getText("NOTREG"));
						
				this.append(this.userField); this.append(this.passField);
				
				this.addCommand(new Command("Register", Command.OK, 1));
				this.addCommand(this.backCommand);
				
				break;
			case 5: // nick entry form
				this.userField = new TextField(null , null, 20, TextField.ANY);
				
				this.append(Resources.getInstance().getText("ENTERNICK"));
				this.append(this.userField);
				
				this.addCommand(new Command(Resources.getInstance().getText("SEND"), Command.OK, 1));
				this.addCommand(this.backCommand);
				
				break;
			case 6: // new highscore form
				this.append(Resources.getInstance().getText("new_highscore"));
				this.userField = new TextField( "", "", 20, TextField.ANY);
				this.addCommand(new Command(Resources.getInstance().getText("OK"), Command.OK, 1));
				this.addCommand(this.backCommand);
				this.append(this.userField);
				
				break;
			case 7: // logged-in info form
				this.append(Resources.getInstance().getText("LoginAs") + game.userName + "\n\n" + Resources.getInstance().getText("OperationMayTake"));
				// Only Back is added here, so commandAction reaches this form solely through the
				// Back branch.
				this.addCommand(this.backCommand);
				
				break;
			default: break;
		}
		
		this.setCommandListener(this);
	}
	
	public final void commandAction(Command cmd, Displayable scr) {
		if (cmd != this.backCommand)
		{
			switch (this.formType) 
			{
				case 1: 
					// With either field empty nothing is stored or sent and the form stays open.
					if (this.userField.getString().length() > 0 && this.passField.getString().length() > 0)
					{
						game.autoLogin = this.autoLoginChoice.getSelectedIndex() == 0;
						game.userName = this.userField.getString();
						game.userPassword = this.passField.getString();
						
						String userName[] = { this.userField.getString() };
						String userPass[] = { this.passField.getString() };
						// Stored as the string "ON" or "OFF" rather than a boolean; "ON" only when
						// YES, index 0, is selected.
						String autoLogin[] = { "OFF" };
						if (this.autoLoginChoice.getSelectedIndex() == 0) 
						{
							game.autoLogin = true;
							autoLogin[0] = "ON";
						}
					   
						// Credentials are written to the record store before the login starts, so
						// they persist whatever the login outcome.
						game.writeRecordStore("userName", userName);
						game.writeRecordStore("userPass", userPass);
						game.writeRecordStore("AutoLogin", autoLogin);
						game.performLogin();
					}
					break;
				case 2:
					if (this.userField.getString().length() > 0 && this.passField.getString().length() > 0)
					{
						game.userName = this.userField.getString();
						game.userPassword = this.passField.getString();
							
						String userName[] = { this.userField.getString() };
						String userPass[] = { this.passField.getString() };
						
						game.writeRecordStore("userName", userName);
						game.writeRecordStore("userPass", userPass);
						
						// Flag is set before registerUser runs, so the game can tell a fresh
						// registration apart.
						game.newlyRegistered = true;
						game.registerUser();
					}
					break;
				case 5:
					if (this.userField.getString().length() > 0)
					{
						game.remoteActive = 0;
						// Only the empty check runs on the raw text; the stored name is trimmed.
						game.playerName = this.userField.getString().trim();
						game.showMultiOptions();
					}
					break;
				case 6:
					String nick = this.userField.getString();
					// Names are cut to six characters, so "ABCDEFGH" is saved as "ABCDEF"; an
					// empty name is still recorded with the current score.
					if(nick.length()>6) nick = nick.substring(0,6);
					game.addHighscore(nick, game.score );
					game.onFormClosed(this.formType);
					break;
	    	}
		}
		else 
		{
			game.onFormClosed(this.formType);
			// Backing out of the logged-in notice while a request is busy clears busy and counts
			// one more login result for the game to skip.
			if (this.formType == 7) 
			{
				if (game.busy) 
				{
					game.busy = false;
					game.loginResultsToSkip++;
				}
			}
		}
	}
}
