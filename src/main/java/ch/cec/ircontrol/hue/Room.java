/*
 * Room kinds with display labels; toString returns the label, so LivingRoom prints as "Living
 * room", while rooms whose label matches their name, such as Kitchen, print unchanged.
 */
package ch.cec.ircontrol.hue;

public enum Room {
	LivingRoom("Living room"),
	Kitchen("Kitchen"),
	Dining("Dining"),
	Bedroom("Bedroom"),
	KidsBedroom("Kids bedroom"),
	Bathroom("Bathroom"),
	Nursery("Nursery"),
	Recreation("Recreation"),
	Office("Office"),
	Gym("Gym"),
	Hallway("Hallway"),
	Toilet("Toilet"),
	FrontDoor("Front door"),
	Garage("Garage"),
	Terrace("Terrace"),
	Garden("Garden"),
	Driveway("Driveway"),
	Carport("Carport"),
	Other("Other");
	
	private String label;

	Room(String label) {
		this.label = label;		
	}
	
	@Override
	public String toString() {
		return label;
	}
	
	public String getLabel() {
		return label;
	}
}
