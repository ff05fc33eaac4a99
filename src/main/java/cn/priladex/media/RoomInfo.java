/*
 * Holds the descriptive fields and limits of a room, plus an int mode whose high bits are the
 * record, locked and admin flags. Setters replace null strings with "", so getters never return
 * null. setMode either sets or clears flags depending on bit one of its argument, and the has*
 * methods read the flags through RolePrivilege.hasFlags.
 */
package cn.priladex.media;

public class RoomInfo {
	/**
	 * The lowest bit; each _NEXT constant is its flag plus this bit, which setMode reads as a
	 * request to clear.
	 */
	private static final int BIT_ONE = 1;

	public enum RoomState {
		scheduled,	//room has not been opened yet.
		opening,		//room is open.
		locked,		//room has been locked.
		closed		//room has been closed.
	};
	
// flag in mode
	public static final int RECORD_FLAG = 1 << 29;//536870912
	public static final int RECORD_FLAG_NEXT = RECORD_FLAG + BIT_ONE;//536870913
	public static final int LOCKED_FLAG = 1 << 30;//1073741824
	public static final int LOCKED_FLAG_NEXT = LOCKED_FLAG + BIT_ONE;//1073741825
	/**
	 * The sign bit, so the value is negative; masking still works because hasFlags compares bit by
	 * bit.
	 */
	public static final int ADMIN_FLAG = Integer.MIN_VALUE;//Integer.MIN_VALUE=-2147483648
	/**
	 * Equals -2147483647, the sign bit plus bit one, so setMode(ADMIN_FLAG_NEXT) clears
	 * ADMIN_FLAG.
	 */
	public static final int ADMIN_FLAG_NEXT = ADMIN_FLAG + BIT_ONE;//-2147483648+1
	
	/**
	 * All string fields are kept non-null, because the constructors and setters replace null with
	 * an empty string.
	 */
	String roomId;	//room id
	String roomName;		//room name
	String password;	//room password
	String ownerId;	//room owner id
	String ownerName;	//room owner name
	String title;		//room title
	String subject;		//topic or subject	
	String notice;		//board or notice message
	
	int duration;		//lasting duration
	int startTime;		//start time
	
	/**
	 * Within this class, only the constructors and setMode write it.
	 */
	int mode;			//active privilege mode;
	
	int maxUsers;
	int maxShares;
	int maxAudios;
	int maxVideos;

	/**
	 * The argument order puts maxShares before maxUsers, which differs from the field and getter
	 * order. Swapping the two still compiles.
	 */
	public RoomInfo(String roomId, String roomName,
			String password, String ownerId,
			String ownerName, String title, String subject,
			String notice, int duration,
			int startTime, int mode, int maxShares, int maxUsers,
			int maxAudios, int maxVideos) {
		super();
		this.roomId = roomId == null ? "" : roomId;
		this.roomName = roomName == null ? "" : roomName;
		this.password = password == null ? "" : password;
		this.ownerId = ownerId == null ? "" : ownerId;
		this.ownerName = ownerName == null ? "" : ownerName;
		this.title = title == null ? "" : title;
		this.subject = subject == null ? "" : subject;
		this.notice = notice == null ? "" : notice;
		this.duration = duration;
		this.startTime = startTime;
		this.mode = mode;
		this.maxShares = maxShares;
		// Assigned by name, so the swapped argument order still puts each value in its own field.
		this.maxUsers = maxUsers;
		this.maxAudios = maxAudios;
		this.maxVideos = maxVideos;
	}
	
	public RoomInfo() {
		super();
		// Every field is set to its default explicitly, matching the null-to-empty rule of the
		// other constructor.
		this.roomId = "";
		this.roomName = "";
		this.password = "";
		this.ownerId = "";
		this.ownerName = "";
		this.title = "";
		this.subject = "";
		this.notice = "";
		this.duration = 0;
		this.startTime = 0;
		this.mode = 0;
		this.maxUsers = 0;
		this.maxShares = 0;
		this.maxAudios = 0;
		this.maxVideos = 0;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getRoomName() {
		return roomName;
	}

	public String getPassword() {
		return password;
	}

	public String getOwnerId() {
		return ownerId;
	}
	
	public String getOwnerName() {
		return ownerName;
	}

	public String getTitle() {
		return title;
	}

	public String getSubject() {
		return subject;
	}

	public String getNotice() {
		return notice;
	}

	public int getDuration() {
		return duration;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getMode() {
		return mode;
	}

	public int getMaxUsers() {
		return maxUsers;
	}

	public int getMaxShares() {
		return maxShares;
	}

	public int getMaxAudios() {
		return maxAudios;
	}

	public int getMaxVideos() {
		return maxVideos;
	}
	
	public void setRoomId(String roomId) {
		this.roomId = roomId == null ? "" : roomId;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName == null ? "" : roomName;
	}
	
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId == null ? "" : ownerId;
	}

	public void setPassword(String password) {
		this.password = password == null ? "" : password;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName == null ? "" : ownerName;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public void setNotice(String notice) {
		this.notice = notice == null ? "" : notice;
	}

	public void setSubject(String subject) {
		this.subject = subject == null ? "" : subject;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public void setMaxUsers(int maxUsers) {
		this.maxUsers = maxUsers;
	}

	public void setMaxShares(int maxShares) {
		this.maxShares = maxShares;
	}

	public void setMaxAudios(int maxAudios) {
		this.maxAudios = maxAudios;
	}

	public void setMaxVideos(int maxVideos) {
		this.maxVideos = maxVideos;
	}
	
	public boolean hasAdminMode(){
		// ADMIN_FLAG is the sign bit, so this is true exactly when mode is negative.
		return RolePrivilege.hasFlags(this.mode, ADMIN_FLAG);
	}
	
	public boolean hasLockedMode(){
		return RolePrivilege.hasFlags(this.mode, LOCKED_FLAG);
	}
		
	public boolean hasRecordMode(){
		return RolePrivilege.hasFlags(this.mode, RECORD_FLAG);
	}

	/**
	 * The branch depends on bit one of the argument. Every _NEXT value takes the first branch,
	 * which removes its flag from the current mode. Without that bit, the given flags are added to
	 * the current mode.
	 */
	public void setMode(int mode){
		if(RolePrivilege.hasFlags(mode, BIT_ONE)){
			// Example: with mode RECORD_FLAG|LOCKED_FLAG and argument LOCKED_FLAG_NEXT
			// (1073741825), stripping bit one leaves LOCKED_FLAG, and clearing that leaves mode at
			// RECORD_FLAG, 536870912.
			this.mode = RolePrivilege.removeFlags(this.mode, RolePrivilege.removeFlags(mode, BIT_ONE));
		}else{
			// The argument is ORed in: setMode(RECORD_FLAG) on 0 gives 536870912, and setMode(0)
			// changes nothing. A value with bit one set can never be added this way.
			this.mode = RolePrivilege.addFlags(this.mode, mode);
		}
	}

	/**
	 * Equality depends on roomId only, and a null argument returns false.
	 */
	@Override
	public boolean equals(Object obj){
		RoomInfo rm = (RoomInfo) obj;
		return (rm == null) ? false : rm.getRoomId().equals(getRoomId());
	}
	
	@Override
	public String toString(){
		// Leaves out maxShares and every string field except roomId.
		return "Room: id=" + roomId + ",mode=" + mode 
				+ ",maxu=" + maxUsers 
				+ ",maxa=" + maxAudios + ",maxv="+getMaxVideos();
	}
	
}
