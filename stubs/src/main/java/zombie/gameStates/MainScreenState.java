// Stand-in for the game's entry class: the main method that the agent patches.
package zombie.gameStates;

public class MainScreenState {
    public static void main(String[] args) {
        System.out.println("stand-in engine: main screen reached");
    }
}
