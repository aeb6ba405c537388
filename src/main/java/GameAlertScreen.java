import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class GameAlertScreen extends Form implements CommandListener {

	private final BrickChallengeCanvas game;
	
	private Command backCommand;
	
	private TextField userField;
	private TextField passField;
	
	private ChoiceGroup autoLoginChoice;
	
	private int formType;
	
	public GameAlertScreen(BrickChallengeCanvas game, String title, int formType) {
		super(title);
		
		this.game = game;
        this.backCommand = new Command(Resources.getInstance().translate("SOFT2"), Command.BACK, 2);
		this.formType = formType;
		switch (this.formType) {
			case 1: // login form
				
				if (game.clearShots != null) {
					this.userField = new TextField(Resources.getInstance().translate("USER"), game.clearShots, 30, TextField.ANY);
					this.passField = new TextField(Resources.getInstance().translate("PASS"), game.userPassword, 30, TextField.ANY);
				} else {
					this.userField = new TextField(Resources.getInstance().translate("USER"), null, 30, TextField.ANY);
					this.passField = new TextField(Resources.getInstance().translate("PASS"), null, 30, TextField.ANY);
				}
			
				if (BrickChallengeCanvas.pendingCommand == 119)
					this.append(Resources.getInstance().translate("ILLIGALUSERNAME"));
				else
					this.append(Resources.getInstance().translate("PLSLOG"));
				
				this.append(this.userField); this.append(this.passField);
				
				// Option to do 'autologin'
				this.autoLoginChoice = new ChoiceGroup(Resources.getInstance().translate("AUTOLOG"),
					Choice.EXCLUSIVE, new String[] {Resources.getInstance().translate("YES"), Resources.getInstance().translate("NO")}, null);
				if (game.autoLogin == true) this.autoLoginChoice.setSelectedIndex(0, true);
				else this.autoLoginChoice.setSelectedIndex(1, true);
				this.append(this.autoLoginChoice);
				
				this.addCommand(new Command(Resources.getInstance().translate("OK"), Command.OK, 1));
				this.addCommand(this.backCommand);
	
				break;
			case 2: // registration form
				this.userField = new TextField(Resources.getInstance().translate("USER"), game.clearShots, 30, TextField.ANY);
				this.passField = new TextField(Resources.getInstance().translate("PASS"), game.userPassword, 30, TextField.ANY);
						
				if (BrickChallengeCanvas.pendingCommand == 120)
					this.append(Resources.getInstance().translate("ILLIGALPW"));
				else
					this.append(Resources.getInstance().translate("NOTREG"));
						
				this.append(this.userField); this.append(this.passField);
				
				this.addCommand(new Command("Register", Command.OK, 1));
				this.addCommand(this.backCommand);
				
				break;
			case 5: // nick entry form
				this.userField = new TextField(null , null, 20, TextField.ANY);
				
				this.append(Resources.getInstance().translate("ENTERNICK"));
				this.append(this.userField);
				
				this.addCommand(new Command(Resources.getInstance().translate("SEND"), Command.OK, 1));
				this.addCommand(this.backCommand);
				
				break;
			case 6: // new highscore form
				this.append(Resources.getInstance().translate("new_highscore"));
				this.userField = new TextField( "", "", 20, TextField.ANY);
				this.addCommand(new Command(Resources.getInstance().translate("OK"), Command.OK, 1));
				this.addCommand(this.backCommand);
				this.append(this.userField);
				
				break;
			case 7: // logged-in info form
				this.append(Resources.getInstance().translate("LoginAs") + game.clearShots + "\n\n" + Resources.getInstance().translate("OperationMayTake"));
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
					if (this.userField.getString().length() > 0 && this.passField.getString().length() > 0)
					{
						game.autoLogin = (this.autoLoginChoice.getSelectedIndex() == 0)? true : false;
						game.clearShots = this.userField.getString();
						game.userPassword = this.passField.getString();
						
						String userName[] = { this.userField.getString() };
						String userPass[] = { this.passField.getString() };
						String autoLogin[] = { "OFF" };
						if (this.autoLoginChoice.getSelectedIndex() == 0) 
						{
							game.autoLogin = true;
							autoLogin[0] = "ON";
						}
					   
						game.storeStrings("userName", userName);
						game.storeStrings("userPass", userPass);
						game.storeStrings("AutoLogin", autoLogin);
						game.saveSettings();
					}
					break;
				case 2:
					if (this.userField.getString().length() > 0 && this.passField.getString().length() > 0)
					{
						game.clearShots = this.userField.getString();
						game.userPassword = this.passField.getString();
							
						String userName[] = { this.userField.getString() };
						String userPass[] = { this.passField.getString() };
						
						game.storeStrings("userName", userName);
						game.storeStrings("userPass", userPass);
						
						game.pendingLogin = true;
						game.drawHud();
					}
					break;
				case 5:
					if (this.userField.getString().length() > 0)
					{
						game.opponentState = 0;
						game.userNick = this.userField.getString().trim();
						game.startMatch();
					}
					break;
				case 6:
					String nick = this.userField.getString();
					if(nick.length()>6) nick = nick.substring(0,6);
					game.addHighscore(nick, game.score );
					game.drawPlayfield(this.formType);
					break;
	    	}
		}
		else 
		{
			game.drawPlayfield(this.formType);
			if (this.formType == 7) 
			{
				if (game.requestPending) 
				{
					game.requestPending = false;
					game.transitionCounter++;
				}
			}
		}
	}
}
