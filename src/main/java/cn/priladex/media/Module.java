package cn.priladex.media;

/**</br>
 * Module is the base class for real modules.</br>
 * All other modules should inherit from this class.
 */

public class Module {

	private static final String TAG = "Module";
		
	protected enum ModuleType {
		usermanager,
		chat,
		audio,
		video, 
		screen
	};
	
//properties
	private ModuleType type;
	private Room room;
	protected long handle;
	
	/**</br>
	 * Constructor. For internal use only.
	 * 
	 * @param room room which owns this module.
	 * @param type {@link Module.ModuleType}.
	 * @param handle native ptr, for internal use only.
	 */
	protected Module(Room room, ModuleType type, long handle) {
		this.type = type;
		this.room = room;
		this.handle = handle;
	}
	
	protected ModuleType getType(){
		return type;
		
	}
	
	/**
	 * This creates the module for type and registers it with room. Every ModuleType has a case,
	 * and a null type throws NullPointerException at the switch.
	 */
	protected static Module createModule(Room room, ModuleType type) {
		Module module = null;
		switch (type) {
		case usermanager:
			module = new MUserManager(room);
			break;
		case chat:
			module = new MChat(room);
			break;
		case audio:
			module = new MAudio(room);
			break;
		case video:
			module = new MVideo(room);
			break;
		case screen:
			module = new MScreen(room);
			break;
	}
		
		if (module != null){
			room.addModule(module);
		}
		return module;
	}


	/**</br>
	 * init module notify.</br>
	 * 
	 * @see Room
	 * @see User
	 * @see MUserManager
	 */
	protected void onInit(){
		
	}
	
	/**</br>
	 * get room.</br>
	 * 
	 * @return room which owns this module.
	 * @see Room
	 * @see User
	 * @see MUserManager
	 */
	public Room getRoom(){
		return room;
	}
	
	/**</br>
	 * get user manager.</br>
	 * 
	 * @return user manager
	 * @see Room
	 * @see User
	 * @see MUserManager
	 */
	public MUserManager getUserManager(){
		// A usermanager module must be registered in the room, because whatever room.getModule
		// returns is cast to MUserManager.
		return (MUserManager) room.getModule(ModuleType.usermanager);
	}

	/**</br>
	 * get source parent id string from full id string.</br>
	 * 
	 * @param fullId full id string
	 * 
	 * @return source id
	 */
    public  String getParentId(String fullId) {  
      String origid = null;  
       
       if (fullId != null) {   
             // The id is cut at the last underscore, so "a_b_3" gives "a_b" and "_x" gives the
             // empty string. A null input or one with no underscore gives null.
             int index = fullId.lastIndexOf('_');  
              if ((index >= 0) && (index < fullId.length())) {  
		    	 origid = fullId.substring(0, index);  
		      }  
       }  
       
       return origid;  
     } 
	
	/**</br>
	 * get source user parent id string.</br>
	 * 
	 * @param fullId full user Id
	 * 
	 * @return user parent id
	 * @see User
	 * @see MUserManager
	 */
    public String getParentName(String fullId) {  
    	
    	MUserManager manager = getUserManager();   
    	String parentId = getParentId(fullId);
    	          
    	// parentId is null when fullId has no underscore, and what getUser returns for it decides
    	// the result.
    	User user = manager.getUser(parentId); 
       
		return user == null ?  null : user.getName();  
    } 	
	
	/**</br>
	 * judge whether target is self.</br>
	 * 
	 * @param target user Id
	 * 
	 * @return true if target is self, false otherwise
	 * @see User
	 * @see MUserManager
	 */
	public boolean isSelf(String target){
		if(target == null)
			return false;
		
		MUserManager manager = getUserManager(); 
		// This comparison is case-insensitive, unlike isOwnPrefix, which uses a case-sensitive
		// startsWith.
		return target.equalsIgnoreCase(manager.getSelfUserId());
	}	
	
	/**</br>
	 * compare own prefix.</br>
	 * 
	 * @param prefix userid prefix
	 * 
	 * @return true if prefix starts with own user id, false otherwise
	 * @see User
	 * @see MUserManager
	 */
	public boolean isOwnPrefix(String prefix){
		if(prefix == null)
			return false;
		
		MUserManager manager = getUserManager();		
		return prefix.startsWith(manager.getSelfUserId());
	}
}
