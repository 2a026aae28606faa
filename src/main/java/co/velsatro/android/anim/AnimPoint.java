/*
 * A mutable integer pair, used by the anim classes as a view's left and top margins in pixels.
 */
package co.velsatro.android.anim;

public class AnimPoint {

	public int x,y;

	public AnimPoint(int x,int y){
		this.x = x;
		this.y = y;
	}
	
	public AnimPoint (){
		
	}
	
	@Override
	public String toString() {
		return "ButtonPoint [x=" + x + ", y=" + y + "]";
	}
	
}
