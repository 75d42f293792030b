package CFD.GUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VisualizerOptionsClosure9 implements ActionListener
{
    final VisualizerOptions options;

    VisualizerOptionsClosure9(VisualizerOptions options)
    {
        this.options = options;
    }

    public void actionPerformed(ActionEvent arg0)
    {
    }
}
