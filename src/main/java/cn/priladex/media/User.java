/*
 * Holds a user's id, name, extra text and role, turning null strings into empty ones so the
 * getters never return null. The role packs presenter, host, audio, video and root flags and a 0
 * to 1023 level into one int. Flag checks and changes go through RolePrivilege, and setLevel
 * rewrites only the low 10 bits. Two users are equal when their ids are equal, and hashCode uses
 * the same id, so users behave consistently as keys in hash sets and maps.
 */
package cn.priladex.media;

/** User entity class and user role definition.
 * <p>Users are looked up through {@link MUserManager}.
 */

public class User {
	/**
	 * Privileges form a bit set, with flags in the high bits and a level in the low 10 bits.
	 */
	public static class UserRole {
		/**
		 * Flags sit in bits 25 to 31, clear of the level bits 0 to 9, so a level and flags can
		 * share one int.
		 */
		public static final int FLAG_HOST = 1 << 29;
		/**
		 * FLAG_AUDIO is 1<<28 and FLAG_VIDEO is 1<<25. FLAG_ROOT is the sign bit, so a root role
		 * has a negative raw value.
		 */
		public static final int FLAG_AUDIO = FLAG_HOST >> 1;
		public static final int FLAG_VIDEO = FLAG_AUDIO >> 3;
		public static final int FLAG_PRESENTER = 1 << 30;
		public static final int FLAG_ROOT = 1 << 31;
		/**
		 * 0x3FF covers levels 0 to 1023.
		 */
		public final static int LEVEL_MASK = 0x3FF;

		/**
		 * Starts at 0, which means no flags and level 0.
		 */
		private int privilegeBits = 0;

		/**
		 * Takes a raw value as is, flags and level together; the public no-argument constructor
		 * leaves 0 instead.
		 */
		protected UserRole(int flags) {
			privilegeBits = flags;
		}

		public UserRole(){
			
		}
		
		public boolean isRoot() {
			return RolePrivilege.hasFlags(privilegeBits,
					FLAG_ROOT);
		}

		public boolean isHost() {
			return RolePrivilege.hasFlags(privilegeBits,
					FLAG_HOST);
		}
		
		public boolean isPresenter() {
			return RolePrivilege.hasFlags(privilegeBits,
					FLAG_PRESENTER);
		}

		public boolean canAudio() {
			return RolePrivilege.hasFlags(privilegeBits,
					FLAG_AUDIO);
		}

		public boolean canVideo() {
			return RolePrivilege.hasFlags(privilegeBits,
					FLAG_VIDEO);
		}

		public void addPrivileges(int privileges) {
			privilegeBits = RolePrivilege.addFlags(privilegeBits, privileges);
		}

		public void removePrivileges(int privileges) {
			privilegeBits = RolePrivilege.removeFlags(privilegeBits, privileges);
		}

		public int getRawRole(){
			return privilegeBits;
		}
		
		/**
		 * Adding the masked level works as long as removeFlags has cleared bits 0 to 9 first: raw
		 * FLAG_HOST | 3 with setLevel(5) becomes FLAG_HOST | 5, and the flags are untouched.
		 */
		public void setLevel(int level) {
			privilegeBits = RolePrivilege.removeFlags(privilegeBits,
					LEVEL_MASK);
			// Only the low 10 bits of level are kept, so 1025 is stored as 1.
			privilegeBits += level & LEVEL_MASK;
		}

		public int getLevel() {
			return privilegeBits & LEVEL_MASK;
		}
	}

	public static String KEY_ALL_USERS = "userId2allUser";
	public static String KEY_USERS_WITHOUT_ME = "userId2withoutMe";

	private String userId = "";
	private String name = "";
	private String extraInfo = "";
	private UserRole role;

	/**
	 * Builds the role from a raw bit value, so flags and level both come from this one int.
	 */
	protected User(String userId, String name, int privileges, String extraInfo) {
		this.userId = userId == null ? "" : userId;
		this.name = name == null ? "" : name;
		this.extraInfo = extraInfo == null ? "" : extraInfo;
		this.role = new UserRole(privileges);
	}

	protected User(String userId, String name, UserRole role, String extraInfo) {
		this.userId = userId == null ? "" : userId;
		this.name = name == null ? "" : name;
		this.extraInfo = extraInfo == null ? "" : extraInfo;
		// A null role becomes an empty role, so getRole returns non-null after every constructor.
		this.role = role == null ? new UserRole(0) : role;
	}

	/**
	 * A user made here has no flags and level 0.
	 */
	public User(String userId, String name, String extraInfo) {
		this.userId = userId == null ? "" : userId;
		this.name = name == null ? "" : name;
		this.extraInfo = extraInfo == null ? "" : extraInfo;
		this.role = new UserRole(0);
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo == null ? "" : extraInfo;
	}

	public UserRole getRole() {
		return role;
	}

	/**
	 * Equality depends on userId only, and a null argument or an object of another type returns
	 * false.
	 */
	@Override
	public boolean equals(Object obj) {
		User ud = (obj instanceof User) ? (User) obj : null;
		return (ud == null) ? false : ud.getUserId().equals(getUserId());
	}
	
	/**
	 * Hashes the same id that equals compares; userId is never null after any constructor and has
	 * no setter, so this cannot throw.
	 */
	@Override
	public int hashCode() {
		return getUserId().hashCode();
	}
	
	@Override
	public String toString(){
		// The role is appended through Object.toString, since UserRole defines none; getRawRole is
		// what gives the bits.
		return "User: id=" + userId + ",status=" + role + ",name=" + name;
	}
	
}
