package CFD.GUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VisualizerOptionsClosure8 implements ActionListener
{
    final VisualizerOptions options;

    VisualizerOptionsClosure8(VisualizerOptions options)
    {
        this.options = options;
    }

    public void actionPerformed(ActionEvent e)
    {
    }
}
