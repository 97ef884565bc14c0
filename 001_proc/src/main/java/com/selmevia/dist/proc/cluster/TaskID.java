/*
 * Identifies a task by a jgroups Address plus an int, with equality and hashing on both. Ids come
 * from one static counter shared by every caller in the class loader. The stream form is the
 * address class name, then the address data, then the int.
 */
package com.selmevia.dist.proc.cluster;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jgroups.Address;
import org.jgroups.util.Streamable;

public class TaskID implements Streamable {
	private static int next_id = 0;
	
	private Address address;
	private int id;
	
	public TaskID() {
		address = null;
		id = 0;
	}
	
	private TaskID(final Address address, final int id) {
		this.address = address;
		this.id = id;
	}
	
	public static synchronized TaskID createTaskID(final int executorRank, final int clusterSize, final Address address) {
		// Skips an id that is congruent to executorRank modulo clusterSize. For example, with size
		// 3, rank 1 and next_id 4: 4%3 is 1, so 5 is returned and next_id becomes 6. clusterSize
		// must not be zero.
		if ( (next_id%clusterSize) == executorRank) next_id++;
		
		return new TaskID(address, next_id++);
	}
	
	public static TaskID createTaskIDFromStream(DataInputStream in) throws IOException, IllegalAccessException, InstantiationException {
		TaskID retVal = new TaskID(null, 0);
		retVal.readFrom(in);
		return retVal;
	}
	
	public Address getAddress() {
		return address;
	}
	

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return new StringBuilder("TaskID:[").append(address)
				.append(",")
				.append(id)
				.append("]")
				.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		
		if (!(obj instanceof TaskID)) return false;
		
		TaskID other = (TaskID)obj;
		
		if (address.equals(other.address) && id == other.id) return true;
		else return false;
	}

	@Override
	public int hashCode() {
		return address.hashCode()+id;
	}

	@Override
	public void readFrom(DataInputStream in) throws IOException,
			IllegalAccessException, InstantiationException {
		String clazz = in.readUTF();
		
		//the concrete Address class name precedes its serialized data
		try {
			// The Address class needs a public no-argument constructor; it is loaded without
			// initialisation.
			address = Class.forName(clazz, false, TaskID.class.getClassLoader()).asSubclass(Address.class).newInstance();
		} catch (Exception e) {
			throw new InstantiationException(new StringBuilder("Unable to create instance of: ").append(clazz).append(" because of: ").append(e.getMessage()).toString());
		}
		address.readFrom(in);
		
		id = in.readInt();
	}

	@Override
	public void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(address.getClass().getName());
		address.writeTo(out);
		out.writeInt(id);
	}
}
