package CFD.GUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VisualizerOptionsClosure7 implements ActionListener
{
    final VisualizerOptions options;

    VisualizerOptionsClosure7(VisualizerOptions options)
    {
        this.options = options;
    }

    public void actionPerformed(ActionEvent e)
    {
    }
}
