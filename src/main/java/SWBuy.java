/*
 * Builds one purchase Form that is rebuilt in place for each step, with status recording which
 * view is showing. The country popup and price text read the SW.price and SW.bufCountry arrays.
 * SW.selectedCountry records the chosen country when the popup changes. Each setup method clears
 * the items and commands before adding its own. The Command constants are public and static, so
 * other code can compare them against the pressed command.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * Shows in-app purchase UI dialogs.
 */
class SWBuy extends Form implements ItemStateListener {
	 private StringItem message;
	 private StringItem detail = new StringItem("","");
	 private StringItem pri;
	 private ImageItem image;
	 public ChoiceGroup country = new ChoiceGroup("Country",Choice.POPUP);
	 public static final Command exit=new Command("Exit",Command.BACK,2);
	 public static final Command ok=new Command("Buy",Command.OK,2);
	 public static final Command no=new Command("No",Command.BACK,2);
	 public static final Command yes=new Command("Yes",Command.OK,2);
	 public static final Command back=new Command("Back",Command.BACK,2);

	 // 0: details, 1: confirm, 2: licence request, 3: purchase request
	 public int status = 0;

	 /**
	  * Constructor
	  */
	 public SWBuy() {
	  super("Purchase");
	  try {
	   status=0;
	   message = new StringItem("", "Select your current location and click on Buy.");
	   pri = new StringItem("Price: ","");
	   append(message);
	   append(country);
	   append(pri);
	   addCommand(exit);
	   addCommand(ok);
	  } catch (Exception e) {}
	 }
	
	 /**
	  * dynamically creates the 'select country' popup dialog
	  */
	 public void updatePopup(StringBuffer[] sb) {
		 // An empty array leaves the existing popup entries untouched.
		 if (sb.length <=0) return;

		 country.deleteAll();
		 for (int i=0; i<sb.length; i++) country.append(sb[i].toString(), null); 

		 // Shows the price at index 0, matching the first appended country. SW.price needs at
		 // least as many entries as sb for later selections.
		 pri.setText(SW.price[0].toString());
	 }

	 /**
	  * dynamically creates the 'confirmation' visual elements  
	  */
	 public void setupConfirm() {
		 status = 1;

		 // Clearing the form also removes the country popup, so the choice is fixed from here on.
		 deleteAll();
		 removeCommands();
		 message.setText("Are you sure?\n");
		 // The country name comes from SW.selectedCountry, which itemStateChanged keeps in step
		 // with the popup.
		 detail.setText("Country: "+SW.bufCountry[SW.selectedCountry].toString());
		 pri.setText(SW.price[country.getSelectedIndex()].toString());
		 addCommand(no);
		 addCommand(yes);
		 append(message);
		 append(detail);
		 append(pri);
	 }

	 /**
	  * dynamically creates the 'licence request' view
	  */
	 public void setupLicRequest(int type) {
	  status=2;

	  deleteAll();

	  message.setText("Validate payment to unlock the game?\n("+type+")");
	
	  append(message);

	  removeCommands();
	  addCommand(no);
	  addCommand(yes);
	 }

	 /**
	  * dynamically creates the 'purchase request' view
	  */
	 public void setupBuyRequest(String buyAddress, Image image_) {
	  status=3;

	  deleteAll();
	  removeCommands();
	  
	  message.setText("Thankyou for playing Dark Horde.\n");
	  
	  try {
		  // Probes for the Wireless Messaging API. When the class loads, an SMS purchase is
		  // offered with Yes and No; otherwise only the address and a Back command are shown.
		  Class.forName("javax.wireless.messaging.Message");
	
		  detail.setText("Unlock the complete game via SMS now?\n");
		  addCommand(no);
		  addCommand(yes);
	  } catch( ClassNotFoundException e ) {//wma not supported
		 detail.setText("\nSee "+buyAddress+" for purchase details.");
		 addCommand(back);
	  }

	  message.setLayout(Item.LAYOUT_CENTER);
	  append(message);
	  if (image_!=null) {
		  image=null;
		  image = new ImageItem(null,image_, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER,"");
		  append(image);
	  }
	  detail.setLayout(Item.LAYOUT_CENTER);
	  append(detail);
	 }

	 /**
	  * removes all registered commands from the display
	  */
	 private void removeCommands() {
	  // Removes all five commands so each view starts bare; removing one that is not on the form
	  // has no effect.
	  removeCommand(exit);
	  removeCommand(back);
	  removeCommand(ok);
	  removeCommand(no);
	  removeCommand(yes);
	 }

	 //Implementation of ItemStateListener method to detect changes in item states.
	 public void itemStateChanged(Item item) {
		 // Only the country popup triggers updates, keeping the shown price and SW.selectedCountry
		 // on the same index.
		 if (item == country) {
		  pri.setText(SW.price[country.getSelectedIndex()].toString());
		  SW.selectedCountry = country.getSelectedIndex();
		 }
	 }
}
