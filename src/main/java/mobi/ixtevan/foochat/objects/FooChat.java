package mobi.ixtevan.foochat.objects;

import java.io.Serializable;
import java.util.ArrayList;

//object containing conversation between two users
public class FooChat implements Serializable{
	private static final long serialVersionUID = -3154980932864540095L;

	public String participant;
	public ArrayList<FooMessage> messages;
	
	public FooChat (String participant, ArrayList<FooMessage> messages){
		super();
		this.participant = participant;
		this.messages = messages;
	}
	
	//add new message to object
	public void recieveMessage(FooMessage message){
		messages.add(message);
	}
}
