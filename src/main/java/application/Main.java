package application;

import javafx.application.Application;
import javafx.stage.Stage;

public class Main extends Application {

	@Override
	public void start(Stage stage) {
		// The first argument (TEST) reaches MainPane, "" when there is none
		String arg = getParameters().getRaw().isEmpty() ? "" : getParameters().getRaw().get(0);
		// MainPane builds its scene on the stage; the stage is shown only after that.
		new MainPane(arg, stage);
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
