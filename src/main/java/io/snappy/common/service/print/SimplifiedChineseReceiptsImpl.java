/*
 * Builds a Star printer command sequence for a lineup ticket with Chinese text. The ticket shows
 * the store name, the ticket code, the party size and a QR code whose link is built from the store
 * id and the ticket code. It ends with the current date and time. Most text is turned into UTF-8
 * bytes after the printer is switched to the UTF-8 code page, so the code page must be set before
 * any text is appended.
 */
package io.snappy.common.service.print;

import com.starmicronics.starioextension.ICommandBuilder;

import io.snappy.common.model.Store;
import io.snappy.common.util.Utils;

import java.nio.charset.Charset;
import java.util.Date;

public class SimplifiedChineseReceiptsImpl extends ILocalizeReceipts {

    @Override
    public void appendLineupData(ICommandBuilder builder, Store store, String code, int pax, int lineupId)
    {

        Charset encoding = Charset.forName("UTF-8");
        // The code page is set before any text so that the UTF-8 bytes appended below, including
        // the Chinese lines, print as the intended characters.
        builder.appendCodePage(ICommandBuilder.CodePageType.UTF8);
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        builder.appendEmphasis(true);
        String merchantName = store.getStoreName("") + "\n";
        builder.appendMultiple(merchantName.getBytes(encoding), 2, 2);
        builder.appendMultipleHeight("\n".getBytes(encoding), 2);

        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        String num = code + "\n";
        // The ticket code is the largest element on the ticket, scaled three times in both
        // directions.
        builder.appendMultiple(num.getBytes(encoding), 3, 3);
        builder.appendMultipleHeight("\n".getBytes(encoding), 1);

        String paxnum = pax + "\n";
        builder.appendMultiple(paxnum.getBytes(encoding), 2, 2);
        builder.appendEmphasis(false);
        builder.appendMultipleHeight("\n".getBytes(encoding), 1);

        String call = "听到叫号请尽快到服务台 \n";
        builder.append(call.getBytes());
        builder.append("".getBytes(encoding));


        String title = "查看排队进度，扫一扫\n";
        builder.appendMultiple(title.getBytes(encoding), 2, 2);
        // QR code links to the lineup progress page for this ticket
        String url = "https://lineup.example/app/share/" + store.getStoreId() + "/" + code;
        // The QR code uses model 2, error-correction level Q and cell size 8, centred.
        builder.appendQrCodeWithAlignment(url.getBytes(),
                ICommandBuilder.QrCodeModel.No2,
                ICommandBuilder.QrCodeLevel.Q,
                8,
                ICommandBuilder.AlignmentPosition.Center);
        builder.appendMultipleHeight("\n".getBytes(encoding), 1);
        builder.appendAlignment("下次远程提前排队，避免久等\n".getBytes(encoding), ICommandBuilder.AlignmentPosition.Center);
        String footer = "";
        builder.append(footer.getBytes(encoding));
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        // The date and time come from the moment of printing and are printed left-aligned on
        // separate lines; each line creates its own Date.
        footer = Utils.getDateString(new Date()) + "\n";
        builder.append(footer.getBytes(encoding));
        footer = Utils.getTimeString(new Date(), null) + "\n";
        builder.append(footer.getBytes(encoding));
        footer = "\n";
        builder.append(footer.getBytes(encoding));
        footer = "";
        builder.appendAlignment(footer.getBytes(encoding), ICommandBuilder.AlignmentPosition.Center);
        builder.appendMultipleHeight("\n".getBytes(encoding), 2);
    }

}
